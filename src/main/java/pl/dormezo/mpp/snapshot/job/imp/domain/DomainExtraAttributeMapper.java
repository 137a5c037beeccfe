/*
 * Converts snapshot attribute models into DomainExtraAttribute objects, one per model, in input
 * order. Unlike the plain attribute mapping, the model's attribute name is carried over and its
 * ref name becomes the attribute value.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;
import pl.dormezo.mpp.snapshot.model.DomainAttributeModel;

public class DomainExtraAttributeMapper {

    private DomainExtraAttributeMapper() {
        throw new UnsupportedOperationException();
    }

    public static List<DomainExtraAttribute> transformFrom(List<DomainAttributeModel> model) {
        return model
                .stream()
                .map(attr -> {
                    DomainExtraAttribute attrXml = new DomainExtraAttribute();
                    attrXml.setCode(attr.getAttributeCode());
                    attrXml.setName(attr.getAttributeName());
                    attrXml.setAttrValue(attr.getRefName());
                    // The ref type goes through fromValue, so that method decides how unrecognised
                    // text is handled.
                    attrXml.setRefType(AttributeValueType.fromValue(attr.getRefType()));
                    return attrXml;
                })
                .collect(Collectors.toList());
    }

}
