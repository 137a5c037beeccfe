/*
 * Converts tags between the domain Tag, its TagDto and the runtime library's Tag model. toDto goes
 * through the shared category mapper, while the other two methods copy the id, name, description
 * and the active and access-control flags field by field.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

public class TagConverter extends AbstractModelConverter<Tag, TagDto> {

    @Override
    public TagDto toDto(Tag model) {
        return MappersProvider.CATEGORY_MAPPER.toDto(model);
    }

    public Tag toSimpleModel(TagDto dto) {
        // A null DTO id becomes 0, so a tag sent without an id gives new Tag(0).
        Tag cat = new Tag(dto.getId() == null ? 0 : dto.getId());
        cat.setName(dto.getName());
        cat.setDescription(dto.getDescription());
        cat.setActive(dto.isActive());
        cat.setAccessControl(dto.isAccessControl());
        return cat;
    }

    TagDto runtimeModelToDto(io.oblevik.runtime.model.Tag runtimeTagModel) {
        TagDto tag = new TagDto();
        tag.setId(runtimeTagModel.getId());
        tag.setName(runtimeTagModel.getName());
        tag.setDescription(runtimeTagModel.getDescription());
        tag.setActive(runtimeTagModel.isActive());
        tag.setAccessControl(runtimeTagModel.isAccessControl());
        return tag;
    }
}
