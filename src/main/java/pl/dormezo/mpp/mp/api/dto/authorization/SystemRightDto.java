/*
 * Holds one system right: its code, description, creation date and the roles that carry it, with
 * bean validation limits on code and description. Once the id is set, equals compares ids; before
 * that it compares codes. hashCode uses only the id, so every unsaved right hashes to 31. copy
 * keeps the id, code, description and date but starts with an empty role set.
 */
package pl.dormezo.mpp.mp.api.dto.authorization;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@NoArgsConstructor
@Setter
@ToString
public class SystemRightDto {

    /**
     * Comparator.comparing throws NullPointerException when a compared code is null.
     */
    public static final Comparator<SystemRightDto> RIGHT_BY_CODE_ORDER = Comparator
            .comparing(SystemRightDto::getCode);
    private static final int MAX_NAME_LENGTH = 255;

    /**
     * Each constant spells the name of the matching field.
     */
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_CREATE_DATE = "createDate";
    public static final String PROPERTY_ROLES = "roles";

    private Integer id;
    @NotNull(message = "{common.notNull}")
    @Size(min = 1, max = MAX_NAME_LENGTH, message = "{common.incorrect.name.length}")
    private String code = "";
    @Size(max = 255, message = "{common.incorrectDescription}")
    private String description = "";
    private Date createDate;
    private Set<SystemRole> roles = new HashSet<>();

    /**
     * Stores the code as given; only setCode upper-cases it.
     */
    public SystemRightDto(String code) {
        this.code = code;
    }

    /**
     * A null code throws NullPointerException here; "read" is stored as "READ".
     */
    public void setCode(String code) {
        this.code = code.toUpperCase();
    }

    public void add(SystemRole roleDto) {
        roles.add(roleDto);
    }

    /**
     * The id is an Integer, so null, not zero, marks a right that has not been stored yet.
     */
    public boolean isNewObject() {
        return getId() == null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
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
        SystemRightDto other = (SystemRightDto) obj;
        // Two unsaved rights with the same code are equal, so a HashSet of rights keeps only the
        // first of them.
        if (id == null) {
            if (other.id != null) {
                return false;
            }
            return StringUtils.equals(code, other.code);
        } else {
            return id.equals(other.id);
        }
    }

    public SystemRightDto copy() {
        SystemRightDto sr = new SystemRightDto(code);
        sr.setId(id);
        sr.setDescription(description);
        sr.setCreateDate(createDate);
        return sr;
    }

}
