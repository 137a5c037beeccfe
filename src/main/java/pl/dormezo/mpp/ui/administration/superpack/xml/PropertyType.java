/*
 * JAXB mapping of the XML strings string, number and date to constants for the type attribute of a
 * pack property.
 */
package pl.dormezo.mpp.ui.administration.superpack.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Type of a pack property value.
 */
@XmlType(name = "propertyType")
@XmlEnum
public enum PropertyType {
    @XmlEnumValue("string") STRING("string"),
    @XmlEnumValue("number") NUMBER("number"),
    @XmlEnumValue("date") DATE("date");

    private final String value;

    PropertyType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Exact match among the constants, e.g. "number" gives NUMBER; "Number", an unknown word or
     * null throws IllegalArgumentException.
     */
    public static PropertyType fromValue(String v) {
        for (PropertyType c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
