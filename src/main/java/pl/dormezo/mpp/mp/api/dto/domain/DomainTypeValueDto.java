/*
 * Holds a reference value as a type plus a name and converts it to and from one prefixed text
 * form. setBasedOnValue parses text by trying the prefix of each referenced kind in turn and falls
 * back to a literal. getValue rebuilds the text by putting the type's prefix before the name,
 * unless the name already carries a prefix. Both fields null together mark an empty value, and
 * equality treats a null and an empty name alike.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;

public class DomainTypeValueDto {

    /**
     * Null means no value; isEmpty looks only at this field.
     */
    private DomainObjectTypeAttributeValueType refType;
    private String refName;

    DomainTypeValueDto() {

    }

    public DomainTypeValueDto(DomainObjectTypeAttributeValueType refType, String refName) {
        this.refType = refType;
        // Blank names become null and others are trimmed, so "  x " is stored as "x".
        this.refName = StringUtils.trimToNull(refName);
    }

    public String getValue() {
        // Either part missing gives null even when the type is set, e.g. a PARAMETER built with a
        // blank name.
        if (refType == null || refName == null) {
            return null;
        }
        // Keeps a name that already holds a prefix, such as one stored through setRefName, from
        // getting a second one.
        if (refNameContainsAnyPrefix()) {
            return refName;
        }
        // For PARAMETER and "rate" this gives "$p rate"; LITERAL and any other type take the empty
        // prefix, so the name comes back bare.
        return getPrefix(refType) + refName;
    }

    private boolean refNameContainsAnyPrefix() {
        return DomainTypeElementValueType.containsAnyPrefix(refName);
    }

    public void setBasedOnValue(String text) {
        // Null, empty and whitespace-only text clear both fields.
        if (StringUtils.isNotBlank(text)) {
            String value = text.trim();
            // Prefixes are tried in the order parameter, function, util function, and the text
            // after the first match is trimmed to form the name.
            if (value.startsWith(DomainTypeElementValueType.PARAMETER.getPrefix())) {
                refType = DomainObjectTypeAttributeValueType.PARAMETER;
                refName = value.substring(DomainTypeElementValueType.PARAMETER.getPrefix().length()).trim();
            } else if (value.startsWith(DomainTypeElementValueType.FUNCTION.getPrefix())) {
                refType = DomainObjectTypeAttributeValueType.FUNCTION;
                refName = value.substring(DomainTypeElementValueType.FUNCTION.getPrefix().length()).trim();
            } else if (value.startsWith(DomainTypeElementValueType.UTIL_FUNCTION.getPrefix())) {
                refType = DomainObjectTypeAttributeValueType.UTIL_FUNCTION;
                refName = value.substring(DomainTypeElementValueType.UTIL_FUNCTION.getPrefix().length()).trim();
            } else {
                // Text with no known prefix is kept whole, e.g. "abc" gives LITERAL with name
                // "abc".
                refType = DomainObjectTypeAttributeValueType.LITERAL;
                refName = value;
            }
        } else {
            refName = null;
            refType = null;
        }
    }

    public boolean isEmpty() {
        // A type with a null name counts as not empty, though getValue then returns null.
        return refType == null;
    }

    @Override
    public int hashCode() {
        // With both fields null the result is 31 * (31 * 17) = 16337.
        final int prime = 31;
        int result = 17;
        result = prime * result + ((refName == null) ? 0 : refName.hashCode());
        result = prime * result + ((refType == null) ? 0 : refType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DomainTypeValueDto other = (DomainTypeValueDto) obj;
        // Null and "" count as the same name, which agrees with hashCode because "".hashCode() is
        // 0.
        if (StringUtils.isEmpty(refName)) {
            if (StringUtils.isNotEmpty(other.refName)) {
                return false;
            }
        } else if (!refName.equals(other.refName)) {
            return false;
        }
        if (refType != other.refType) {
            return false;
        }
        if (StringUtils.isEmpty(refName)) {
            if (StringUtils.isNotEmpty(other.refName)) {
                return false;
            }
        } else if (!refName.equals(other.refName)) {
            return false;
        }
        return true;
    }

    private String getPrefix(DomainObjectTypeAttributeValueType type) {
        return switch (type) {
            case PARAMETER -> "$p ";
            case FUNCTION -> "$f ";
            case UTIL_FUNCTION -> "$u ";
            default -> "";
        };
    }

    public DomainObjectTypeAttributeValueType getRefType() {
        return refType;
    }

    public String getRefName() {
        return refName;
    }

    public void setRefType(DomainObjectTypeAttributeValueType refType) {
        this.refType = refType;
    }

    /**
     * Stores the name as given, without the trimming the constructor applies.
     */
    public void setRefName(String refName) {
        this.refName = refName;
    }

}
