/*
 * Syncs the attributes of one domain type with the attribute list of an imported XML type.
 * Existing non-archived attributes are loaded into a map keyed by code. Each XML attribute is
 * matched by code, then compared and either left alone or updated (created when unknown), saved,
 * and removed from the map. Whatever is left in the map did not appear in the XML, and it is
 * handed to the context for later deletion only when the import configuration allows deleting
 * unused items. Counters and messages on the context's import status record each outcome.
 */
package pl.dormezo.mpp.imports.domain.definition;

import pl.dormezo.mpp.utils.Messages;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.domain.DomainTypeAttributeDao;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.domain.objects.DtaType;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.xml.DomainComparator;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttributes;

@AllArgsConstructor
@Component
class DomainTypeAttributeImporter {

    private final DomainTypeAttributeDao domainTypeAttributeDao;

    void importAttributes(DomainType xmlType, pl.dormezo.mpp.domain.objects.DomainType domainType, DomainImportContext ctx) {
        DomainImportStatus domainImportStatus = ctx.getDomainImportStatus();

        Map<String, DomainTypeAttribute> all = findAllByType(domainType);
        // Keeps one group order per group name, taken from the first existing attribute of that
        // group that the loop meets. Attributes with a null group name share the empty-string key.
        // setOrder later uses this to give new attributes a group order when the XML leaves it
        // out.
        Map<String, Integer> attributeOrder = new HashMap<>();
        for (DomainTypeAttribute attribute : all.values()) {
            String groupName = getGroupName(attribute.getGroupName());
            attributeOrder.computeIfAbsent(groupName, dummy -> attribute.getGroupOrder());

        }

        // Optional.map also yields empty when getTypeAttribute returns null. So a missing
        // attributes element and a missing list both give an empty list, and the loop is skipped.
        List<pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute> atributes = Optional.ofNullable(xmlType.getTypeAttributes())
            .map(DomainTypeAttributes::getTypeAttribute).orElse(Collections.emptyList());

        for (pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttr : atributes) {
            domainImportStatus.incrementTypeAttribute();
            DomainTypeAttribute attribute = all.get(xmlAttr.getCode());

            boolean newAttribute = false;
            // An unknown code gets a fresh attribute bound to this type. It still goes through the
            // comparison, and on the changed path the true flag lets the status count it as new.
            if (attribute == null) {
                attribute = new DomainTypeAttribute();
                attribute.setType(domainType);
                newAttribute = true;
            }

            if (DomainComparator.isEquals(attribute, xmlAttr)) {
                domainImportStatus.incrementTypeAttributeTheSame();
            } else {
                attribute.setCode(xmlAttr.getCode());
                attribute.setName(xmlAttr.getName());
                attribute.setDescription(xmlAttr.getDescription());

                // Example: the XML attribute is in group "A" with no group order, and an existing
                // attribute of group "A" has group order 3. Then 3 is passed on, but setOrder
                // applies it only to an attribute whose id is 0.
                Integer groupOrder = getGroupOrder(attributeOrder, xmlAttr);
                setOrder(xmlAttr, attribute, groupOrder);

                attribute.setAttrtype(getAttributeType(xmlAttr));
                attribute.setDefaultRefName(StringUtils.stripToNull(xmlAttr.getDefaultRefName()));
                setDefaultValue(xmlAttr, attribute);
                attribute.setGroupName(xmlAttr.getGroupName());

                domainImportStatus.addMessage(Messages.message("domain.import.typeScope"), xmlAttr.getCode());
                domainImportStatus.incrementTypeAttributeChanged(newAttribute);
            }

            // Saving happens on every pass, including attributes counted as unchanged.
            domainTypeAttributeDao.save(attribute);
            all.remove(xmlAttr.getCode()); //znaczy ze takiego zaimportowalismy, wiec nie musimy kasowac
        }

        // Without deleteUnused, attributes missing from the XML stay as they are.
        if (ctx.getImportConfiguration().isDeleteUnused()) {
            ctx.addAllDomainTypeAttributesToDelete(all.values());
        }
    }

    private Map<String, DomainTypeAttribute> findAllByType(pl.dormezo.mpp.domain.objects.DomainType domainType) {
        // Collectors.toMap throws IllegalStateException if two active attributes of the type share
        // a code.
        return domainTypeAttributeDao.findAllByTypeAndArchiveFalse(domainType).stream()
            .collect(Collectors.toMap(DomainTypeAttribute::getCode, Function.identity()));
    }

    private DtaType getAttributeType(pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttr) {
        // valueOf throws IllegalArgumentException when no DtaType constant matches the lowercased
        // name of the XML enum constant.
        return DtaType.valueOf(xmlAttr.getAttributeType().name().toLowerCase());
    }

    private String getGroupName(String groupName) {
        return groupName == null ? "" : groupName;
    }


    private Integer getGroupOrder(Map<String, Integer> attrOrder, pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttr) {
        return attrOrder.get(getGroupName(xmlAttr.getGroupName()));
    }

    /**
     * Attribute order is overwritten only when the XML gives one. For group order, the XML value
     * wins. Otherwise only an unsaved attribute (id 0) takes the remembered group order, and
     * existing attributes keep theirs.
     */
    private void setOrder(pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttr, DomainTypeAttribute attribute, Integer groupOrder) {
        if (xmlAttr.getOrder() != null) {
            attribute.setAttrOrder(xmlAttr.getOrder());
        }
        if (xmlAttr.getGroupOrder() != null) {
            attribute.setGroupOrder(xmlAttr.getGroupOrder());
        } else if (attribute.getId() == 0 && groupOrder != null) {
            attribute.setGroupOrder(groupOrder);
        }
    }

    /**
     * The default reference type is mapped by constant name, or cleared when the XML has none. A
     * name with no matching constant throws IllegalArgumentException.
     */
    private void setDefaultValue(pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttr, DomainTypeAttribute attribute) {
        if (xmlAttr.getDefaultRefType() != null) {
            attribute.setDefaultRefType(DomainObjectTypeAttributeValueType.valueOf(xmlAttr.getDefaultRefType().name()));
        } else {
            attribute.setDefaultRefType(null);
        }
    }
}
