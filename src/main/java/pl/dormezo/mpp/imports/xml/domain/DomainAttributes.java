/*
 * Wraps the list of DomainAttribute values kept in a DomainElement's domainAttributes field. JAXB
 * binds the list by field access, in the order given by propOrder.
 */
package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Attribute values of a domain element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainAttributes", propOrder = {"domainAttribute"})
public class DomainAttributes implements Serializable {
    private static final long serialVersionUID = 100L;

    protected List<DomainAttribute> domainAttribute;

    /**
     * @return the live list, created on first use
     */
    public List<DomainAttribute> getDomainAttribute() {
        // The field is null when the XML has no domainAttribute entries. The getter then creates
        // an empty list once and returns the same list afterwards, so callers can add to it
        // directly.
        if (domainAttribute == null) {
            domainAttribute = new ArrayList<>();
        }
        return domainAttribute;
    }
}
