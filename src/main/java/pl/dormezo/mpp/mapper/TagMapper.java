/*
 * Declares the Tag-to-TagDto conversion, which MapStruct implements from this annotated interface.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.Mapper;

import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

@Mapper
public interface TagMapper {

    TagDto toDto(Tag tag);
}
