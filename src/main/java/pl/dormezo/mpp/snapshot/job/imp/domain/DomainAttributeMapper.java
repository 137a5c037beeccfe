/*
 * Converts snapshot attribute models into import-side DomainAttribute objects through a static
 * method on a class that cannot be instantiated; each model yields one attribute, in the same
 * order.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.snapshot.model.DomainAttributeModel;

public class DomainAttributeMapper {

    /**
     * Throwing here blocks instantiation, even through reflection.
     */
    private DomainAttributeMapper() {
        throw new UnsupportedOperationException();
    }

    public static List<DomainAttribute> transformFrom(List<DomainAttributeModel> model) {
        return model
                .stream()
                .map(attr -> {
                    DomainAttribute attrXml = new DomainAttribute();
                    attrXml.setAttributeCode(attr.getAttributeCode());
                    attrXml.setRefName(attr.getRefName());
                    // The ref type text is turned into the enum by fromValue, so that method
                    // decides what happens to text it does not recognise.
                    attrXml.setRefType(AttributeValueType.fromValue(attr.getRefType()));
                    return attrXml;
                })
                .collect(Collectors.toList());
    }
}
