/*
 * Holds one attribute value of a domain element as three XML attributes: the attribute code, which
 * the schema requires, and an optional reference given as a kind (refType) and a name (refName).
 */
package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Value of a type attribute in a domain element.
 */
@Getter
@Setter
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainAttribute")
public class DomainAttribute implements Serializable {
    private static final long serialVersionUID = 100L;

    @XmlAttribute(name = "attributeCode", required = true)
    protected String attributeCode;
    /**
     * Read and written through the constant's XmlEnumValue text, so the XML holds names such as
     * LITERAL or FLOW.
     */
    @XmlAttribute(name = "refType")
    protected AttributeValueType refType;
    @XmlAttribute(name = "refName")
    protected String refName;
}
