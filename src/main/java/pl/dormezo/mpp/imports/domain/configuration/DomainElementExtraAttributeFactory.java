/*
 * Builds an extra attribute DTO for a domain element from its XML description, keeping the id of
 * the existing extra attribute when one is passed. Code, name, description and type are copied
 * from the XML. The XML value goes to the field chosen by the reference type: cascade to
 * parameter, cascade to function, cascade to util function, or literal.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import java.util.Objects;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;

@Component
class DomainElementExtraAttributeFactory {

    DomainElementExtraAttrDto create(DomainExtraAttribute xmlAttr, DomainElementExtraAttrDto attr) {
        // The code comes in through the constructor; the other fields are set after it.
        DomainElementExtraAttrDto dto = new DomainElementExtraAttrDto(xmlAttr.getCode());

        // With no existing attribute, no id is set here.
        if (!Objects.isNull(attr)) {
            dto.setId(attr.getId());
        }

        dto.setName(xmlAttr.getName());
        dto.setDescription(xmlAttr.getDescription());
        dto.setType(xmlAttr.getAttrType());

        String attributeBody = xmlAttr.getAttrValue();

        AttributeValueType attributeValueType = xmlAttr.getRefType();

        if (attributeValueType != null) {
            switch (attributeValueType) {
                case PARAMETER:
                    dto.setCascadeToParameter(attributeBody);
                    break;
                case FUNCTION:
                    dto.setCascadeToFunction(attributeBody);
                    break;
                case UTIL_FUNCTION:
                    dto.setCascadeToUtilFunction(attributeBody);
                    break;
                case LITERAL:
                    dto.setLiteral(attributeBody);
                    break;
            }
        } else {
            // With no reference type the value is stored as a literal, as in the attribute
            // factory.
            dto.setLiteral(attributeBody);
        }

        return dto;
    }
}
