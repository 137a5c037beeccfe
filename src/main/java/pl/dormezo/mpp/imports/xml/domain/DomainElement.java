package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Element of the domain configuration: kept in a collection of its parent (or at the root), with
 * attribute values, local attributes, references, tags and children. An element bound to a region
 * version names its region code and version number.
 */
@Getter
@Setter
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainElement", propOrder = {"domainAttributes", "domainExtraAttrs", "references", "tags", "children"})
public class DomainElement implements Serializable {
    private static final long serialVersionUID = 100L;

    protected DomainAttributes domainAttributes;
    protected DomainExtraAttributes domainExtraAttrs;
    protected References references;
    protected Tags tags;
    protected ChildElement children;
    @XmlAttribute(name = "code", required = true)
    protected String code;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "description")
    protected String description;
    @XmlAttribute(name = "profile")
    protected String profile;
    @XmlAttribute(name = "collectionCode", required = true)
    protected String collectionCode;
    @XmlAttribute(name = "collectionTypeCode", required = true)
    protected String collectionTypeCode;
    @XmlAttribute(name = "regionCode")
    protected String regionCode;
    @XmlAttribute(name = "versionNumber")
    protected String versionNumber;
    /** Id of the parent while an export builds the tree; never written. */
    @XmlTransient
    protected BigInteger parentId;
}
