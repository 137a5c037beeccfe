package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * References of a domain element to elements of other collections.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "References", propOrder = {"reference"})
public class References implements Serializable {
    private static final long serialVersionUID = 100L;

    protected List<Reference> reference;

    /**
     * @return the live list, created on first use
     */
    public List<Reference> getReference() {
        if (reference == null) {
            reference = new ArrayList<>();
        }
        return reference;
    }
}
