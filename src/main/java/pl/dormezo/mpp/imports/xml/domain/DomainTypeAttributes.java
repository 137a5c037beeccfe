/*
 * Wrapper element holding the attributes of one domain type in document order, filled by JAXB and
 * read through a getter that never returns null.
 */
package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Attributes of a domain type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainTypeAttributes", propOrder = {"typeAttribute"})
public class DomainTypeAttributes implements Serializable {
    // Shared serialization version with the sibling binding classes.
    private static final long serialVersionUID = 100L;

    // Items are read from elements named after this field, since no element annotation overrides
    // it.
    protected List<DomainTypeAttribute> typeAttribute;

    /**
     * @return the live list, created on first use
     */
    public List<DomainTypeAttribute> getTypeAttribute() {
        // Creating the list on first call lets callers add items without a null check; the same
        // list instance is returned every time.
        if (typeAttribute == null) {
            typeAttribute = new ArrayList<>();
        }
        return typeAttribute;
    }
}
