/*
 * Holds one system role with its code, description, creation date, users and rights. Identity
 * rests only on the primitive id: equals compares ids and hashCode is 31 plus the id. All unsaved
 * roles therefore have id 0, are equal to each other and hash to 31. copy keeps the id, code,
 * description and date but leaves users and rights empty.
 */
package pl.dormezo.mpp.mp.api.dto.authorization;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@NoArgsConstructor
@Setter
@ToString
public class SystemRole {

    public static final Comparator<SystemRole> ROLE_BY_CODE_ORDER = Comparator.comparing(SystemRole::getCode);
    private static final int MAX_DESCRIPTION_LENGTH = 255;

    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_CREATE_DATE = "createDate";
    public static final String PROPERTY_USERS = "users";
    public static final String PROPERTY_RIGHTS = "rights";

    /**
     * Because the id is a primitive int, a role that has not been stored reads as 0, which
     * isNewObject tests.
     */
    private int id;
    /**
     * Unlike SystemRightDto, the code is limited to 32 characters, and the generated setter keeps
     * the case it is given.
     */
    @Size(min = 1, max = 32, message = "{common.incorrect.name.length}")
    private String code = "";
    @Size(max = MAX_DESCRIPTION_LENGTH, message = "{common.incorrectDescription}")
    private String description = "";
    private Date createDate;
    private Set<SystemUser> users = new HashSet<>();
    private Set<SystemRightDto> rights = new HashSet<>();

    public void addUser(SystemUser userDto) {
        users.add(userDto);
    }

    /**
     * Rights go into a HashSet, so a right equal to one already held is not added again. Equal
     * means the same id or, while both are unsaved, the same code.
     */
    public void addRight(SystemRightDto rightDto) {
        rights.add(rightDto);
    }

    public boolean isNewObject() {
        return getId() == 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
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
        SystemRole other = (SystemRole) obj;

        return id == other.id;
    }

    public SystemRole copy() {
        SystemRole sr = new SystemRole();
        sr.setId(id);
        sr.setCode(code);
        sr.setDescription(description);
        sr.setCreateDate(createDate);
        return sr;
    }

}
