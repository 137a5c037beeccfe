/*
 * Compares stored domain types, collections, attributes and element DTOs with their XML import
 * counterparts, field by field, through EqualsBuilder. Each overload returns true only when every
 * appended pair matches. Enums from the two models are compared by their names, so the enum
 * classes need not be the same. Missing XML numbers are replaced with fixed defaults before
 * comparison.
 */
package pl.dormezo.mpp.imports.domain.xml;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;
import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;

public class DomainComparator {

    private DomainComparator() {
        throw new UnsupportedOperationException();
    }

    /**
     * Type nature is compared by enum name, with a null nature on either side mapped to null, so
     * two missing natures count as equal.
     */
    public static boolean isEquals(DomainType type, pl.dormezo.mpp.imports.xml.domain.DomainType xmlType) {
        return new EqualsBuilder()
                .append(type.getCode(), xmlType.getCode())
                .append(type.getName(), xmlType.getName())
                .append(type.getDescription(), xmlType.getDescription())
                .append(type.isRootType(), xmlType.isRootType())
                .append(type.getTypeNature() == null ? null : type.getTypeNature().name(), xmlType.getTypeNature() == null ? null : xmlType.getTypeNature().name())
                .isEquals();
    }

    /**
     * The collection type is compared through its code. A missing XML order becomes
     * Integer.MIN_VALUE, so it matches only a stored order of exactly that value.
     */
    public static boolean isEquals(DomainTypeCollection collection, pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection xmlCollection) {
        return new EqualsBuilder()
                .append(collection.getCode(), xmlCollection.getCode())
                .append(collection.getName(), xmlCollection.getName())
                .append(collection.isMultiple(), xmlCollection.isMultiple())
                .append(collection.isVisible(), xmlCollection.isVisible())
                .append(collection.getCollectionType() == null ? null : collection.getCollectionType().getCode(), xmlCollection.getCollectionTypeCode())
                .append(collection.getCollOrder(), xmlCollection.getOrder() == null ? Integer.MIN_VALUE : xmlCollection.getOrder())
                .isEquals();
    }

    /**
     * The XML attribute type name is lowercased before comparison, so a stored constant named text
     * matches XML TEXT but a stored TEXT does not. A missing XML order defaults to
     * Integer.MIN_VALUE and a missing group order defaults to 0.
     */
    public static boolean isEquals(DomainTypeAttribute attribute, pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttribute) {
        return new EqualsBuilder()
                .append(attribute.getCode(), xmlAttribute.getCode())
                .append(attribute.getName(), xmlAttribute.getName())
                .append(attribute.getDescription(), xmlAttribute.getDescription())
                .append(attribute.getAttrtype() == null ? null : attribute.getAttrtype().name(), xmlAttribute.getAttributeType() == null ? null : xmlAttribute.getAttributeType().name().toLowerCase())
                .append(attribute.getAttrOrder(), xmlAttribute.getOrder() == null ? Integer.MIN_VALUE : xmlAttribute.getOrder())
                .append(attribute.getGroupOrder(), xmlAttribute.getGroupOrder() == null ? 0 : xmlAttribute.getGroupOrder())
                .append(attribute.getDefaultRefName(), xmlAttribute.getDefaultRefName())
                .append(attribute.getDefaultRefType() == null ? null : attribute.getDefaultRefType().name(), xmlAttribute.getDefaultRefType() == null ? null : xmlAttribute.getDefaultRefType().name())
                .append(attribute.getGroupName(), xmlAttribute.getGroupName())
                .isEquals();
    }

    /**
     * Code, name, description and region code must all match; other element fields are not
     * compared.
     */
    public static boolean isEquals(DomainElementDto element, DomainElement xmlElement) {
        return new EqualsBuilder()
                .append(element.getCode(), xmlElement.getCode())
                .append(element.getName(), xmlElement.getName())
                .append(element.getDescription(), xmlElement.getDescription())
                .append(element.getRegionCode(), xmlElement.getRegionCode())
                .isEquals();
    }

    /**
     * Returns true only when both the code and the region code match, because EqualsBuilder
     * combines every appended pair with AND.
     */
    public static boolean isCodeOrRegionEqual(DomainElementDto element, DomainElement xmlElement) {
        return new EqualsBuilder()
                .append(element.getCode(), xmlElement.getCode())
                .append(element.getRegionCode(), xmlElement.getRegionCode())
                .isEquals();
    }

    /**
     * The ref types are dereferenced directly, so both must be non-null or a NullPointerException
     * is thrown.
     */
    public static boolean isEquals(DomainElementAttributeDto attr, DomainAttribute xmlAttr) {
        return new EqualsBuilder()
                .append(attr.getRefName(), xmlAttr.getRefName())
                .append(attr.getRefType().name(), xmlAttr.getRefType().name())
                .isEquals();
    }

    public static boolean isEquals(DomainElementExtraAttrDto attr, DomainExtraAttribute xmlAttr) {
        // A null XML value type is treated as LITERAL before comparison. The stored value is
        // compared after its type prefix is stripped, so that it lines up with the raw XML value.
        DomainObjectTypeAttributeValueType xmlAttrType = normalizeXmlAttributeType(xmlAttr.getRefType());
        return new EqualsBuilder()
                .append(attr.getCode(), xmlAttr.getCode())
                .append(attr.getName(), xmlAttr.getName())
                .append(attr.getDescription(), xmlAttr.getDescription())
                .append(attr.getType(), xmlAttr.getAttrType())
                .append(attr.getValueWithoutTypePrefix(), xmlAttr.getAttrValue())
                .append(attr.getValueType(), xmlAttrType)
                .isEquals();
    }

    public static boolean isEquals(DomainReferenceDto domainReferenceDto, Reference reference) {
        // StringUtils.equals is null-safe, so two null paths count as equal.
        return StringUtils.equals(domainReferenceDto.getPath(), reference.getPath());
    }

    /**
     * The XML enum is mapped through its toString name; Enum.valueOf throws
     * IllegalArgumentException if no constant has that name.
     */
    private static DomainObjectTypeAttributeValueType normalizeXmlAttributeType(AttributeValueType xmlType){
        return xmlType == null
                ? DomainObjectTypeAttributeValueType.LITERAL
                : DomainObjectTypeAttributeValueType.valueOf(xmlType.toString());
    }
}
