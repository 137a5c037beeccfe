/*
 * Maps the XML export kind attribute to constants whose XML text equals their names; fromValue
 * converts text back, rejecting anything unknown.
 */
package pl.dormezo.mpp.imports.xml.domain;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * What a domain file holds.
 */
@XmlType(name = "exportType")
@XmlEnum
public enum ExportType {
    /**
     * Each constant stores the exact XML text, which value() returns and fromValue matches.
     */
    @XmlEnumValue("ALL") ALL("ALL"),
    @XmlEnumValue("DEFINITION_ONLY") DEFINITION_ONLY("DEFINITION_ONLY"),
    @XmlEnumValue("SINGLE_PRODUCT") SINGLE_PRODUCT("SINGLE_PRODUCT");

    private final String value;

    ExportType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants for an exact, case-sensitive match: "ALL" gives ALL, "all" throws, and
     * null throws with a null message.
     */
    public static ExportType fromValue(String v) {
        for (ExportType c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
