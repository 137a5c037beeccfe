/*
 * JAXB model of a properties XML document: a root properties element holding property elements,
 * each with its text content as value and attributes for code, label, type, format, validation
 * message and bounds. Binding goes through the fields, so the getters and setters play no part in
 * it, and the user's answer is held alongside without being written to XML.
 */
package pl.dormezo.mpp.ui.administration.superpack.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import lombok.Getter;
import lombok.Setter;

/**
 * The properties file of a pack: values asked from the user and put in place of ${code} in the
 * process file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"property"})
@XmlRootElement(name = "properties")
public class Properties implements Serializable {
    private static final long serialVersionUID = 100L;

    protected List<Property> property;

    // Creates the list on first use and returns that same list, so callers add properties by
    // changing it; it never returns null.
    public List<Property> getProperty() {
        if (property == null) {
            property = new ArrayList<>();
        }
        return property;
    }

    @Getter
    @Setter
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Property implements Serializable {
        private static final long serialVersionUID = 100L;

        @XmlValue
        protected String value;
        @XmlAttribute(name = "code", required = true)
        protected String code;
        @XmlAttribute(name = "label")
        protected String label;
        @XmlAttribute(name = "type", required = true)
        protected PropertyType type;
        @XmlAttribute(name = "format", required = true)
        protected String format;
        @XmlAttribute(name = "formatValidationMsg")
        protected String formatValidationMsg;
        /**
         * Min and max stay raw strings; nothing here parses or compares them.
         */
        @XmlAttribute(name = "min")
        protected String min;
        @XmlAttribute(name = "max")
        protected String max;
        /** The value given by the user at import time. */
        @XmlTransient
        protected String propertyValue;
    }
}
