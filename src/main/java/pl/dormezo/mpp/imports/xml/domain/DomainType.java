/*
 * JAXB binding for one domain type: its code, name, profile and flags as XML attributes, and its
 * collections and attributes as two nested wrapper elements. The propOrder fixes the collections
 * wrapper before the attributes wrapper when marshalling. Lombok supplies accessors and toString.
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
 * Type of the domain definition, with its collections and attributes.
 */
@Getter
@Setter
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainType", propOrder = {"typeCollections", "typeAttributes"})
public class DomainType implements Serializable {
    // Shared serialization version with the sibling binding classes.
    private static final long serialVersionUID = 100L;

    // Null when the element is absent; unlike the list wrappers, nothing creates it lazily.
    protected DomainTypeCollections typeCollections;
    // Also null when absent, so callers must check before reaching the attribute list.
    protected DomainTypeAttributes typeAttributes;
    // Required in the schema mapping only; unvalidated input can leave it null.
    @XmlAttribute(name = "code", required = true)
    protected String code;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "description")
    protected String description;
    @XmlAttribute(name = "profile")
    protected String profile;
    // Primitive, so an absent attribute reads as false rather than null.
    @XmlAttribute(name = "rootType")
    protected boolean rootType;
    // Only PRODUCT is defined; any other text does not map to a constant.
    @XmlAttribute(name = "typeNature")
    protected TypeNature typeNature;
}
