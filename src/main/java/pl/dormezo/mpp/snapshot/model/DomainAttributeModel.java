/*
 * Holds one attribute of a domain element as fixed string values that the constructor stores and
 * the getters return unchanged. equals, hashCode and toString read these values through the
 * getters in one order: code, name, type, ref type, ref name. Instances that agree on those values
 * are equal and hash alike, so they can serve as set members or map keys.
 */
package pl.dormezo.mpp.snapshot.model;

/**
 * Immutable attribute of a domain element. Equality and hash cover all five fields, and two null
 * values compare equal.
 */
public final class DomainAttributeModel {
    private final String attributeCode;
    private final String attributeName;
    private final String attributeDescription;
    private final String attributeType;
    private final String refType;
    private final String refName;

    /**
     * Stores each argument as given, with no checks, so any value may be null; equals, hashCode
     * and toString all accept null values.
     */
    public DomainAttributeModel(String attributeCode, String attributeName, String attributeDescription, String attributeType,
                                String refType, String refName) {
        this.attributeCode = attributeCode;
        this.attributeName = attributeName;
        this.attributeDescription = attributeDescription;
        this.attributeType = attributeType;
        this.refType = refType;
        this.refName = refName;
    }

    public String getAttributeCode() {
        return this.attributeCode;
    }

    public String getAttributeName() {
        return this.attributeName;
    }

    public String getAttributeType() {
        return this.attributeType;
    }

    public String getRefType() {
        return this.refType;
    }

    public String getRefName() {
        return this.refName;
    }

    /**
     * No canEqual check is needed because the class is final, so instanceof matches only this
     * type.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false here before any field is
        // read.
        if (!(o instanceof DomainAttributeModel)) return false;
        final DomainAttributeModel other = (DomainAttributeModel) o;
        final Object thisAttributeCode = this.getAttributeCode();
        final Object otherAttributeCode = other.getAttributeCode();
        // The same null-safe test repeats for each field: both null passes, exactly one null
        // fails, and otherwise String.equals decides, so "a" against null returns false.
        if (thisAttributeCode == null ? otherAttributeCode != null : !thisAttributeCode.equals(otherAttributeCode))
            return false;
        final Object thisAttributeName = this.getAttributeName();
        final Object otherAttributeName = other.getAttributeName();
        if (thisAttributeName == null ? otherAttributeName != null : !thisAttributeName.equals(otherAttributeName))
            return false;
        final Object thisAttributeType = this.getAttributeType();
        final Object otherAttributeType = other.getAttributeType();
        if (thisAttributeType == null ? otherAttributeType != null : !thisAttributeType.equals(otherAttributeType))
            return false;
        final Object thisRefType = this.getRefType();
        final Object otherRefType = other.getRefType();
        if (thisRefType == null ? otherRefType != null : !thisRefType.equals(otherRefType)) return false;
        final Object thisRefName = this.getRefName();
        final Object otherRefName = other.getRefName();
        // Reaching this point means all five compared values matched.
        if (thisRefName == null ? otherRefName != null : !thisRefName.equals(otherRefName)) return false;
        return true;
    }

    /**
     * Must use the same five fields as equals. Null fields add 43 and the multiplier is 59. With
     * every field null the result is 1244954382: 1*59+43=102, 102*59+43=6061, and so on. Overflow
     * simply wraps.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object thisAttributeCode = this.getAttributeCode();
        // Each step multiplies the running result by 59 before adding the next term. Because of
        // this, the same strings placed in different fields generally give a different hash. Keep
        // this field order in step with equals.
        result = result * PRIME + (thisAttributeCode == null ? 43 : thisAttributeCode.hashCode());
        final Object thisAttributeName = this.getAttributeName();
        result = result * PRIME + (thisAttributeName == null ? 43 : thisAttributeName.hashCode());
        final Object thisAttributeType = this.getAttributeType();
        result = result * PRIME + (thisAttributeType == null ? 43 : thisAttributeType.hashCode());
        final Object thisRefType = this.getRefType();
        result = result * PRIME + (thisRefType == null ? 43 : thisRefType.hashCode());
        final Object thisRefName = this.getRefName();
        result = result * PRIME + (thisRefName == null ? 43 : thisRefName.hashCode());
        return result;
    }

    /**
     * Null fields print as "null".
     */
    @Override
    public String toString() {
        // Fields appear in the same order as in equals and hashCode, and toString reads them
        // through the same getters.
        return "DomainAttributeModel(attributeCode=" + this.getAttributeCode() + ", attributeName=" + this.getAttributeName() + ", attributeType=" + this.getAttributeType() + ", refType=" + this.getRefType() + ", refName=" + this.getRefName() + ")";
    }
}
