/*
 * Builds a DTO for an element's attribute. The definition fields, including the default reference
 * type and name, come from the linked type attribute, and the element's own reference type and
 * name come last. Only the entity-to-DTO direction is defined here.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.objects.DomainElementAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;

public class DomainElementAttributeConverter extends AbstractModelConverter<DomainElementAttribute, DomainElementAttributeDto> {
    @Override
    public DomainElementAttributeDto toDto(DomainElementAttribute model) {
        // The type attribute is dereferenced without a check, so it must be set.
        DomainTypeAttribute typeAttribute = model.getTypeAttribute();

        return new DomainElementAttributeDto(typeAttribute.getId(),
                typeAttribute.getGroupName(),
                typeAttribute.getCode(),
                typeAttribute.getName(),
                typeAttribute.getDescription(),
                typeAttribute.getDefaultRefType(),
                typeAttribute.getDefaultRefName(),
                typeAttribute.getAttrOrder(),
                model.getRefType(),
                model.getRefName()
        );
    }
}
