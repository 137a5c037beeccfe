/*
 * Describes a context data type by a name, an optional sandbox type id and a marker set to one of
 * two string constants. The two-argument constructor picks the sandbox constant, and the name-only
 * one picks the other constant with no id. Equality and hashing use the field values, while
 * ordering uses the name alone.
 */
package pl.dormezo.mpp.mp.api.dto.sxtd;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

@Getter
@ToString(of = "name")
public class ContextDataTypeDto implements Serializable, Comparable<ContextDataTypeDto> {

    private static final long serialVersionUID = -7990755035368805175L;

    public static final String DEFINED_BY_SMART_PARAM = "SMART_PARAM";
    public static final String DEFINED_BY_CONTEXT_DEFINITION = "SANDBOX";

    private String name;
    private Integer sandboxTypeId;
    private String definedBy;

    /**
     * Leaves every field null, so both isDefinedBy checks return false for such an instance.
     */
    protected ContextDataTypeDto() {
    }

    public ContextDataTypeDto(String definedBy, String name, Integer sandboxTypeId) {
        this.definedBy = definedBy;
        this.name = name;
        this.sandboxTypeId = sandboxTypeId;
    }

    public ContextDataTypeDto(String name, Integer sandboxTypeId) {
        this(DEFINED_BY_CONTEXT_DEFINITION, name, sandboxTypeId);
    }

    /**
     * A type with only a name is marked as TordeTra-defined and has no sandbox type id.
     */
    public ContextDataTypeDto(String name) {
        this(DEFINED_BY_SMART_PARAM, name, null);
    }

    /**
     * Joins the marker and the name with a colon, so marker SANDBOX and name amount give
     * SANDBOX:amount; a null marker prints as null.
     */
    public String getQualifiedName() {
        return getDefinedBy() + ":" + getName();
    }

    public boolean isDefinedByTordeTra() {
        return DEFINED_BY_SMART_PARAM.equals(this.definedBy);
    }

    public boolean isDefinedBySandbox() {
        return DEFINED_BY_CONTEXT_DEFINITION.equals(this.definedBy);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        // Requires an exact class match, so an instance never equals a subclass instance even when
        // the fields match.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final ContextDataTypeDto other = (ContextDataTypeDto) obj;

        return new EqualsBuilder().
                append(this.name, other.name).
                append(this.sandboxTypeId, other.sandboxTypeId).
                append(this.definedBy, other.definedBy).
                isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the name and the sandbox id but not the marker; because equals also compares
        // those two fields, equal objects still get equal hashes.
        int hash = 7;
        hash = 41 * hash + Objects.hashCode(this.name);
        hash = 41 * hash + Objects.hashCode(this.sandboxTypeId);
        return hash;
    }

    @Override
    public int compareTo(ContextDataTypeDto o) {
        // StringUtils.compare is null-safe and puts a null name first; two types with the same
        // name compare as 0 whatever their id or marker.
        return StringUtils.compare(name, o.getName());
    }

}
