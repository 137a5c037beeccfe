/*
 * Wraps the repeated childElement entries of a DomainElement, so elements can nest inside each
 * other to any depth. JAXB fills the list through field access.
 */
package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Child elements of a domain element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChildElement", propOrder = {"childElement"})
public class ChildElement implements Serializable {
    private static final long serialVersionUID = 100L;

    protected List<DomainElement> childElement;

    /**
     * @return the live list, created on first use
     */
    public List<DomainElement> getChildElement() {
        // Unmarshalling leaves the field null when the XML has no childElement entries. The getter
        // then creates an empty list once and returns that same list afterwards, so items added to
        // it are the ones marshalled.
        if (childElement == null) {
            childElement = new ArrayList<>();
        }
        return childElement;
    }
}
