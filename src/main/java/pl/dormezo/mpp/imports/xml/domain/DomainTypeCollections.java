/*
 * Wrapper element holding the collections of one domain type in document order; JAXB fills the
 * list and callers use the getter, which always returns a list.
 */
package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Collections of a domain type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainTypeCollections", propOrder = {"typeCollection"})
public class DomainTypeCollections implements Serializable {
    // Shared serialization version with the sibling binding classes.
    private static final long serialVersionUID = 100L;

    // Items come from elements named after this field, as no element annotation renames them.
    protected List<DomainTypeCollection> typeCollection;

    /**
     * @return the live list, created on first use
     */
    public List<DomainTypeCollection> getTypeCollection() {
        // The first call creates an empty list, so a type with no collections yields an empty
        // list, not null.
        if (typeCollection == null) {
            typeCollection = new ArrayList<>();
        }
        return typeCollection;
    }
}
