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
        if (!(o instanceof DomainAttributeModel)) return false;
        final DomainAttributeModel other = (DomainAttributeModel) o;
        final Object this$attributeCode = this.getAttributeCode();
        final Object other$attributeCode = other.getAttributeCode();
        if (this$attributeCode == null ? other$attributeCode != null : !this$attributeCode.equals(other$attributeCode))
            return false;
        final Object this$attributeName = this.getAttributeName();
        final Object other$attributeName = other.getAttributeName();
        if (this$attributeName == null ? other$attributeName != null : !this$attributeName.equals(other$attributeName))
            return false;
        final Object this$attributeType = this.getAttributeType();
        final Object other$attributeType = other.getAttributeType();
        if (this$attributeType == null ? other$attributeType != null : !this$attributeType.equals(other$attributeType))
            return false;
        final Object this$refType = this.getRefType();
        final Object other$refType = other.getRefType();
        if (this$refType == null ? other$refType != null : !this$refType.equals(other$refType)) return false;
        final Object this$refName = this.getRefName();
        final Object other$refName = other.getRefName();
        if (this$refName == null ? other$refName != null : !this$refName.equals(other$refName)) return false;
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
        final Object $attributeCode = this.getAttributeCode();
        result = result * PRIME + ($attributeCode == null ? 43 : $attributeCode.hashCode());
        final Object $attributeName = this.getAttributeName();
        result = result * PRIME + ($attributeName == null ? 43 : $attributeName.hashCode());
        final Object $attributeType = this.getAttributeType();
        result = result * PRIME + ($attributeType == null ? 43 : $attributeType.hashCode());
        final Object $refType = this.getRefType();
        result = result * PRIME + ($refType == null ? 43 : $refType.hashCode());
        final Object $refName = this.getRefName();
        result = result * PRIME + ($refName == null ? 43 : $refName.hashCode());
        return result;
    }

    /**
     * Null fields print as "null".
     */
    @Override
    public String toString() {
        return "DomainAttributeModel(attributeCode=" + this.getAttributeCode() + ", attributeName=" + this.getAttributeName() + ", attributeType=" + this.getAttributeType() + ", refType=" + this.getRefType() + ", refName=" + this.getRefName() + ")";
    }
}
