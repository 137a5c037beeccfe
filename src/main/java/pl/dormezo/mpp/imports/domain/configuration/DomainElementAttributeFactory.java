/*
 * Builds a domain element attribute DTO from one XML attribute. The id is taken from the matching
 * type attribute when one is given, and the value is derived from the XML reference name and
 * reference type. Literal and untyped values are stored as they are. Parameter, function and util
 * function values get the prefix of the matching value type and a space before the name.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeElementValueType;

@Component
class DomainElementAttributeFactory {

    DomainElementAttributeDto create(DomainAttribute xmlAttr, DomainTypeAttributeDto typeAttr) {
        DomainElementAttributeDto dto = new DomainElementAttributeDto();

        // Without a matching type attribute, no id is set here.
        if (typeAttr != null) {
            dto.setId(typeAttr.getId());
        }

        setAttributeValue(xmlAttr, dto);

        return dto;
    }

    private void setAttributeValue(DomainAttribute xmlAttr, DomainElementAttributeDto dto) {

        AttributeValueType refType = xmlAttr.getRefType();
        if (refType != null) {
            switch (refType) {
                case LITERAL:
                    dto.setValue(xmlAttr.getRefName());
                    break;
                case PARAMETER:
                    // For example, reference name n becomes the parameter prefix, a space, then n.
                    dto.setValue(DomainTypeElementValueType.PARAMETER.getPrefix() + " " + xmlAttr.getRefName());
                    break;
                case FUNCTION:
                    dto.setValue(DomainTypeElementValueType.FUNCTION.getPrefix() + " " + xmlAttr.getRefName());
                    break;
                case UTIL_FUNCTION:
                    dto.setValue(DomainTypeElementValueType.UTIL_FUNCTION.getPrefix() + " " + xmlAttr.getRefName());
                    break;
            }
        } else {
            // A missing reference type is handled like LITERAL.
            dto.setValue(xmlAttr.getRefName());
        }
    }

}
