package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DomainElements complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainElements", propOrder = {
    "domainElement"
})
public class DomainElements implements Serializable {

    // Changing this number makes instances serialized with the old value fail to deserialize.
    private static final long serialVersionUID = 100L;
    protected List<DomainElement> domainElement;

    /**
     * Gets the value of the domainElement property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the domainElement property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDomainElement().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link DomainElement }
     *
     *
     */
    public List<DomainElement> getDomainElement() {
        // Unmarshalling leaves the field null when the XML has no domainElement children. It is
        // created here, so callers always get a modifiable list, which is empty in that case.
        if (domainElement == null) {
            domainElement = new ArrayList<DomainElement>();
        }
        return this.domainElement;
    }

}
