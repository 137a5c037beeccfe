/*
 * Spring component that turns DomainTypeAttribute entities into DomainTypeAttributeDto objects by
 * hand and turns DTOs back into entities through an injected DomainTypeAttributeMapper.
 * toDtoWithTypeData reuses toDto and then adds data from the attribute's owning type.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.mapper.DomainTypeAttributeMapper;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeValueDto;

@Component
public class DomainTypeAttributeConverter extends AbstractModelConverter<DomainTypeAttribute, DomainTypeAttributeDto> {

    private final DomainTypeAttributeMapper attributeMapper;

    @Autowired
    public DomainTypeAttributeConverter(DomainTypeAttributeMapper attributeMapper) {
        this.attributeMapper = attributeMapper;
    }

    @Override
    public DomainTypeAttributeDto toDto(DomainTypeAttribute model) {

        // There is no null check, so a null model throws NullPointerException. The code is passed
        // to the constructor instead of a setter.
        DomainTypeAttributeDto dto = new DomainTypeAttributeDto(model.getCode());
        dto.setId(model.getId());
        dto.setName(model.getName());
        dto.setDescription(model.getDescription());
        dto.setAttrOrder(model.getAttrOrder());
        dto.setAttributeNature(model.getAttrtype());
        // The separate default reference type and reference name fields are packed into one
        // DomainTypeValueDto.
        dto.setDefaultValue(new DomainTypeValueDto(model.getDefaultRefType(), model.getDefaultRefName()));
        dto.setGroupName(model.getGroupName());
        dto.setGroupOrder(model.getGroupOrder());

        dto.setCreatedBy(model.getCreatedBy());
        dto.setCreatedDate(model.getCreatedDate());

        return dto;
    }

    public DomainTypeAttributeDto toDtoWithTypeData(DomainTypeAttribute model) {
        DomainTypeAttributeDto dto = toDto(model);
        // getType() must not be null. The description set below replaces the attribute description
        // that toDto already copied with the type's description.
        dto.setTypeCode(model.getType().getCode());
        dto.setTypeName(model.getType().getName());
        dto.setDescription(model.getType().getDescription());
        dto.setTypeId(model.getType().getId());
        return dto;
    }

    @Override
    public DomainTypeAttribute toModel(DomainTypeAttributeDto dto) {
        DomainTypeAttribute model = attributeMapper.toEntity(dto);

        // The id is copied only for DTOs that report themselves as not new. A new DTO keeps
        // whatever id the mapper produced.
        if (!dto.isNew()) {
            model.setId(dto.getId());
        }

        return model;
    }
}
