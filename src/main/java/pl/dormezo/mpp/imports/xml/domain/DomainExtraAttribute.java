/*
 * JAXB binding for one XML element carrying a single local attribute of a domain element; with
 * field access, each field maps to an XML attribute of the same name, and Lombok supplies getters,
 * setters and toString. There is no logic here, only data read by the import code.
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
 * Local attribute of a domain element, defined on the element itself and not on its type.
 */
@Getter
@Setter
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainExtraAttribute")
public class DomainExtraAttribute implements Serializable {
    /**
     * Shared with the other domain binding classes; changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 100L;

    /**
     * Required only in the schema mapping; a document read without schema validation can still
     * leave this null.
     */
    @XmlAttribute(name = "code", required = true)
    protected String code;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "description")
    protected String description;
    @XmlAttribute(name = "attrType")
    protected String attrType;
    @XmlAttribute(name = "attrValue")
    protected String attrValue;
    /**
     * Attribute text is matched against the enum's XML values, so a value that matches none of
     * them does not yield a constant.
     */
    @XmlAttribute(name = "refType")
    protected AttributeValueType refType;
    @XmlAttribute(name = "refName")
    protected String refName;
}
