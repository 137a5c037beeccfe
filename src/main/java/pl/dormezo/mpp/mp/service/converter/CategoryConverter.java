/*
 * Converts between Tag and TagDto, handing Tag-to-DTO to a shared mapper and building the Tag by
 * hand from the DTO's fields.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

public class CategoryConverter extends AbstractModelConverter<Tag, TagDto> {

    @Override
    public TagDto toDto(Tag model) {
        return MappersProvider.CATEGORY_MAPPER.toDto(model);
    }

    public Tag toSimpleModel(TagDto dto) {
        // A null DTO id becomes 0 here, so a DTO without an id still yields a Tag.
        Tag cat = new Tag((dto.getId() == null) ? 0 : dto.getId());
        cat.setName(dto.getName());
        cat.setDescription(dto.getDescription());
        cat.setActive(dto.isActive());
        cat.setAccessControl(dto.isAccessControl());
        return cat;
    }

}
