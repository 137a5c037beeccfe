/*
 * Binds the JAXB enumeration attributeType, which has one constant, BUSINESS, written as
 * "business" in XML. fromValue maps XML text back to that constant and throws
 * IllegalArgumentException for any other text, including "BUSINESS" in upper case.
 */
package pl.dormezo.mpp.imports.xml.domain;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Nature of a type attribute (the lowercase names of DtaType).
 */
@XmlType(name = "attributeType")
@XmlEnum
public enum AttributeType {
    @XmlEnumValue("business") BUSINESS("business");

    private final String value;

    AttributeType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static AttributeType fromValue(String v) {
        for (AttributeType c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
