/*
 * Maps the XML typeNature attribute to enum constants; PRODUCT is the only one, and fromValue
 * rejects any other text.
 */
package pl.dormezo.mpp.imports.xml.domain;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Business role of a domain type.
 */
@XmlType(name = "typeNature")
@XmlEnum
public enum TypeNature {
    /**
     * The stored text is what value() returns and what fromValue compares against.
     */
    @XmlEnumValue("PRODUCT") PRODUCT("PRODUCT");

    private final String value;

    TypeNature(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive comparison; "product" or null ends in IllegalArgumentException.
     */
    public static TypeNature fromValue(String v) {
        for (TypeNature c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
