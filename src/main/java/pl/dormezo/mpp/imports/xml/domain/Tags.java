package pl.dormezo.mpp.imports.xml.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Names of the tags of a domain element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Tags", propOrder = {"tagName"})
public class Tags implements Serializable {
    private static final long serialVersionUID = 100L;

    protected List<String> tagName;

    /**
     * @return the live list, created on first use
     */
    public List<String> getTagName() {
        if (tagName == null) {
            tagName = new ArrayList<>();
        }
        return tagName;
    }
}
