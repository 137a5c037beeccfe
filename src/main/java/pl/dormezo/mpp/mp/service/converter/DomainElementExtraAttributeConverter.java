/*
 * Copies a DomainElementExtraAttr entity's id, code, name, description, attribute type, reference
 * type and value into a DTO; only the entity-to-DTO direction is defined here.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.objects.DomainElementExtraAttr;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;

public class DomainElementExtraAttributeConverter extends AbstractModelConverter<DomainElementExtraAttr, DomainElementExtraAttrDto> {
    @Override
    public DomainElementExtraAttrDto toDto(DomainElementExtraAttr model) {
        return new DomainElementExtraAttrDto(model.getId(),
                model.getCode(), model.getName(), model.getDescription(),
                model.getAttrType(), model.getRefType(), model.getAttrValue());
    }
}
