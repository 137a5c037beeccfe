/*
 * Wrapper element holding the list of local attributes of a domain element, in document order.
 * JAXB fills the list during unmarshalling, and callers add to or read from it through the getter.
 */
package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Local (extra) attributes of a domain element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainExtraAttributes", propOrder = {"domainExtraAttr"})
public class DomainExtraAttributes implements Serializable {
    // Same value as the other domain binding classes; change it only when the serialized form must
    // break.
    private static final long serialVersionUID = 100L;

    // With no element annotation, each item is read from an element named after this field.
    protected List<DomainExtraAttribute> domainExtraAttr;

    /**
     * @return the live list, created on first use
     */
    public List<DomainExtraAttribute> getDomainExtraAttr() {
        // Lazy creation means the getter never returns null, and additions go straight into what
        // is marshalled.
        if (domainExtraAttr == null) {
            domainExtraAttr = new ArrayList<>();
        }
        return domainExtraAttr;
    }
}
