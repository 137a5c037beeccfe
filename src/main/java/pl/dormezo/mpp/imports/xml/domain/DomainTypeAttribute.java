/*
 * JAXB binding for one attribute defined on a domain type, read from XML attributes of matching
 * names. Ordering, grouping and a default reference are optional, and Lombok supplies accessors
 * and toString.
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
 * Attribute of a domain type.
 */
@Getter
@Setter
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainTypeAttribute")
public class DomainTypeAttribute implements Serializable {
    /**
     * Shared serialization version with the sibling binding classes.
     */
    private static final long serialVersionUID = 100L;

    /**
     * Required in the schema mapping only; it is not checked unless the document is validated.
     */
    @XmlAttribute(name = "code", required = true)
    protected String code;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "description")
    protected String description;
    @XmlAttribute(name = "attributeType")
    protected AttributeType attributeType;
    /**
     * Boxed, so a missing attribute stays null; code that sorts by it must handle null.
     */
    @XmlAttribute(name = "order")
    protected Integer order;
    @XmlAttribute(name = "groupName")
    protected String groupName;
    /**
     * Also boxed; for example an attribute with groupName set but no groupOrder carries a null
     * here.
     */
    @XmlAttribute(name = "groupOrder")
    protected Integer groupOrder;
    /**
     * Together with defaultRefName this names a default reference; either may be absent
     * independently.
     */
    @XmlAttribute(name = "defaultRefType")
    protected AttributeValueType defaultRefType;
    @XmlAttribute(name = "defaultRefName")
    protected String defaultRefName;
}
