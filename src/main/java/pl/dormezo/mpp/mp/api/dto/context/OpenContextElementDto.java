/*
 * Names a context type and, optionally, a context attribute. A non-null attribute id marks the
 * action as opening a sandbox attribute. Equality and hash code cover both fields, a null
 * attribute included, and use the `canEqual` pattern so that a subclass can narrow equality.
 */
package pl.dormezo.mpp.mp.api.dto.context;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class OpenContextElementDto {

    private final int contextTypeId;

    private Integer contextAttributeId;

    public OpenContextElementDto(int typeId) {

        contextTypeId = typeId;
    }

    public boolean isOpenSandboxAttributeAction() {

        return contextAttributeId != null;

    }

    public int getContextTypeId() {
        return this.contextTypeId;
    }

    public Integer getContextAttributeId() {
        return this.contextAttributeId;
    }

    @Override
    public String toString() {
        return "OpenContextElementDto(contextTypeId=" + this.getContextTypeId() + ", contextAttributeId=" + this.getContextAttributeId() + ")";
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OpenContextElementDto)) return false;
        final OpenContextElementDto other = (OpenContextElementDto) o;
        // `canEqual` is asked of the other object. A subclass that overrides it therefore refuses
        // equality with the base class whichever side `equals` is called on.
        if (!other.canEqual(this)) return false;
        if (this.getContextTypeId() != other.getContextTypeId()) return false;
        final Object thisContextAttributeId = this.getContextAttributeId();
        final Object otherContextAttributeId = other.getContextAttributeId();
        if (thisContextAttributeId == null ? otherContextAttributeId != null : !thisContextAttributeId.equals(otherContextAttributeId))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OpenContextElementDto;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getContextTypeId();
        final Object thisContextAttributeId = this.getContextAttributeId();
        // A null attribute contributes 43. For example, type 2 with a null attribute gives (1 * 59
        // + 2) * 59 + 43 = 3642.
        result = result * PRIME + (thisContextAttributeId == null ? 43 : thisContextAttributeId.hashCode());
        return result;
    }
}
