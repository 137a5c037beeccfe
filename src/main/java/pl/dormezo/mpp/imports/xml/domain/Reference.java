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
 * Reference of a domain element: the path of the referenced element (e.g. "/risks[R1]/") and the
 * collection it is kept in.
 */
@Getter
@Setter
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Reference")
public class Reference implements Serializable {
    private static final long serialVersionUID = 100L;

    @XmlAttribute(name = "path", required = true)
    protected String path;
    @XmlAttribute(name = "collectionCode", required = true)
    protected String collectionCode;
    @XmlAttribute(name = "collectionTypeCode", required = true)
    protected String collectionTypeCode;
}
