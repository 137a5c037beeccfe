package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DomainTypes complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainTypes", propOrder = {
    "domainType"
})
public class DomainTypes implements Serializable {

    // Changing this number makes instances serialized with the old value fail to deserialize.
    private static final long serialVersionUID = 100L;
    protected List<DomainType> domainType;

    /**
     * Gets the value of the domainType property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the domainType property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDomainType().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link DomainType }
     *
     *
     */
    public List<DomainType> getDomainType() {
        // The field is null after unmarshalling XML with no domainType children. Creating it on
        // first access means this getter never returns null, and additions through it are kept.
        if (domainType == null) {
            domainType = new ArrayList<DomainType>();
        }
        return this.domainType;
    }

}
