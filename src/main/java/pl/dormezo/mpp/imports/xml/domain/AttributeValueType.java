/*
 * Binds the JAXB enumeration attributeValueType, whose five constants appear in XML under their
 * own upper-case names. DomainAttribute uses it as the kind of reference in refType.
 */
package pl.dormezo.mpp.imports.xml.domain;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * What an attribute value points at.
 */
@XmlType(name = "attributeValueType")
@XmlEnum
public enum AttributeValueType {
    @XmlEnumValue("FUNCTION") FUNCTION("FUNCTION"),
    @XmlEnumValue("UTIL_FUNCTION") UTIL_FUNCTION("UTIL_FUNCTION"),
    @XmlEnumValue("PARAMETER") PARAMETER("PARAMETER"),
    @XmlEnumValue("LITERAL") LITERAL("LITERAL"),
    @XmlEnumValue("FLOW") FLOW("FLOW");

    private final String value;

    AttributeValueType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the five constants for an exact, case-sensitive match. "flow" throws
     * IllegalArgumentException carrying that text, and null throws it too, because equals(null) is
     * false.
     */
    public static AttributeValueType fromValue(String v) {
        for (AttributeValueType c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
