package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * Root of a domain XML file: the type definitions and, unless only the definition is exported,
 * the elements.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"domainTypes", "domainElements"})
@XmlRootElement(name = "domainDefinition")
public class DomainDefinition implements Serializable {
    private static final long serialVersionUID = 100L;

    protected DomainTypes domainTypes;
    protected DomainElements domainElements;
    @XmlAttribute(name = "exportType")
    protected ExportType exportType;
}
