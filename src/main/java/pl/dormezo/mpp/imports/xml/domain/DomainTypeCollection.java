/*
 * JAXB binding for one collection of a domain type: its code, the code of the type its elements
 * have, and display flags, all read from XML attributes. Lombok supplies accessors and toString.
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
 * Collection of a domain type, holding elements of the collection type.
 */
@Getter
@Setter
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainTypeCollection")
public class DomainTypeCollection implements Serializable {
    /**
     * Shared serialization version with the sibling binding classes.
     */
    private static final long serialVersionUID = 100L;

    @XmlAttribute(name = "code", required = true)
    protected String code;
    @XmlAttribute(name = "name")
    protected String name;
    /**
     * Links this collection to a domain type by code; required in the schema mapping, but
     * unvalidated input may leave it null.
     */
    @XmlAttribute(name = "collectionTypeCode", required = true)
    protected String collectionTypeCode;
    /**
     * Primitive flags: an absent attribute reads as false for both this and visible.
     */
    @XmlAttribute(name = "multiple")
    protected boolean multiple;
    @XmlAttribute(name = "visible")
    protected boolean visible;
    /**
     * Boxed, so an absent order stays null instead of 0.
     */
    @XmlAttribute(name = "order")
    protected Integer order;
}
