/*
 * Converts a Tag entity into a TagDto by copying the id, name, description and both flags. A null
 * tag gives null.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

public class TagMapperImpl implements TagMapper {

    @Override
    public TagDto toDto(Tag tag) {
        if (tag == null) {
            return null;
        }

        TagDto tagDto = new TagDto();

        tagDto.setId(tag.getId());
        tagDto.setName(tag.getName());
        tagDto.setDescription(tag.getDescription());
        // The dto defaults active to true, but this line always overwrites that default with the
        // entity's value.
        tagDto.setActive(tag.isActive());
        tagDto.setAccessControl(tag.isAccessControl());

        return tagDto;
    }
}
