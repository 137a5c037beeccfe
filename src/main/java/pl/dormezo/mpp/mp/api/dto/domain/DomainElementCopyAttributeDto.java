/*
 * Collects attribute values of one element, keyed by attribute code in insertion order, and tracks
 * which of them are selected for copying. Each attribute also sits under its group name in a
 * multimap, with null standing for an attribute without a group; the localized dotv.unsetGroupName
 * message replaces null on the way out and is mapped back to null in getAttributesCodes.
 * Attributes added as the same are locked: setCopy leaves them unselected, so getChangedCodes
 * lists only selected attributes that are not the same.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import pl.dormezo.mpp.utils.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DomainElementCopyAttributeDto {
    private final String elementCode;
    private String elementPath;

    private final Map<String, AttrDto> attributes = new LinkedHashMap<>();
    private final Multimap<String, String> groupNamesToCodesMapping = ArrayListMultimap.create();

    public DomainElementCopyAttributeDto(String elementCode) {
        this.elementCode = elementCode;
    }

    /**
     * Re-adding a code replaces its AttrDto but appends the code again under its group, so the
     * group lookup can list it twice or under a former group.
     */
    public void addAttribute(String code, String value, String groupName, int groupOrder) {
        attributes.put(code, new AttrDto(value, groupName, groupOrder));
        groupNamesToCodesMapping.put(groupName, code);
    }

    public void addTheSameAttribute(String code, String value, String groupName, int groupOrder) {
        attributes.put(code, new AttrDto(value, groupName, groupOrder).withTheSame());
        groupNamesToCodesMapping.put(groupName, code);
    }

    /**
     * Built in a HashSet, so group names come back unordered; without the flag a null group name
     * may be in the set.
     */
    public Set<String> getAttributesGroupNames(boolean withDefaultNullRepresentation) {
        Set<String> groupNames = new HashSet<>();
        for (Map.Entry<String, AttrDto> entry : attributes.entrySet()) {
            String groupName = entry.getValue().getGroupName();

            if (withDefaultNullRepresentation && groupName == null) {
                groupName = Messages.message("dotv.unsetGroupName");
            }

            groupNames.add(groupName);
        }

        return groupNames;
    }

    /**
     * An unknown code throws NullPointerException here, as in the other per-code accessors.
     */
    public String getAttrValue(String code) {
        return attributes.get(code).getAttrValue();
    }

    public String getAttrGroupName(String code, boolean withDefaultNullRepresentation) {
        String groupName = attributes.get(code).getGroupName();
        return withDefaultNullRepresentation && groupName == null ? Messages.message("dotv.unsetGroupName") : groupName;
    }

    public int getAttributesQuantity() {
        return this.attributes.size();
    }

    /**
     * Sorts a copy of the codes by group order; the sort is stable, so ties keep insertion order,
     * e.g. A(2), B(1), C(2) gives B, A, C.
     */
    public List<String> getAttributeCodes() {
        List<String> attributesCodes = new ArrayList<>(attributes.keySet());
        Collections.sort(attributesCodes, Comparator.comparingInt(o -> attributes.get(o).getGroupOrder()));
        return attributesCodes;
    }

    public boolean isTheSame(String code) {
        return attributes.get(code).isTheSame();
    }

    public String getElementCode() {
        return elementCode;
    }

    /**
     * A null value throws NullPointerException when unboxed for AttrDto.setCopy.
     */
    public void setCopy(String code, Boolean value) {
        attributes.get(code).setCopy(value);
    }

    public List<String> getChangedCodes() {
        List<String> codes = new ArrayList<>();
        for (Map.Entry<String, AttrDto> attr : attributes.entrySet()) {
            if (attr.getValue().isCopy())
                codes.add(attr.getKey());
        }
        return codes;
    }

    /**
     * The unset-group label is turned back into the null key; an unknown group yields an empty
     * collection.
     */
    public Collection<String> getAttributesCodes(String group) {
        return groupNamesToCodesMapping.get(StringUtils.equals(Messages.message("dotv.unsetGroupName"), group) ? null : group);
    }

    public String getElementPath() {
        return elementPath;
    }

    public void setElementPath(String elementPath) {
        this.elementPath = elementPath;
    }

    public static class AttrDto {
        private final String attrValue;
        private boolean copy;
        private boolean theSame;
        private int groupOrder;
        private String groupName;

        public AttrDto(String attrValue, String groupName, int groupOrder) {
            this.attrValue = attrValue;
            this.groupName = groupName;
            this.groupOrder = groupOrder;
        }

        public AttrDto withTheSame() {
            this.theSame = true;
            return this;
        }

        /**
         * Ignored for attributes marked the same, so they can never become selected.
         */
        public void setCopy(boolean copy) {
            if (!this.theSame)
                this.copy = copy;
        }

        public String getAttrValue() {
            return attrValue;
        }

        public boolean isCopy() {
            return copy;
        }

        public boolean isTheSame() {
            return theSame;
        }

        public int getGroupOrder() {
            return groupOrder;
        }

        public String getGroupName() {
            return groupName;
        }
    }

}
