/*
 * JAXB mapping of the XML strings stop and continue to constants, with value() and fromValue()
 * converting both ways.
 */
package pl.dormezo.mpp.ui.administration.superpack.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * What a pack step does on an error: stop the pack or go on.
 */
@XmlType(name = "errorType")
@XmlEnum
public enum ErrorType {
    @XmlEnumValue("stop") STOP("stop"),
    @XmlEnumValue("continue") CONTINUE("continue");

    private final String value;

    ErrorType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the XML string: fromValue("continue") gives CONTINUE, while
     * "Stop" or null ends in IllegalArgumentException.
     */
    public static ErrorType fromValue(String v) {
        for (ErrorType c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
