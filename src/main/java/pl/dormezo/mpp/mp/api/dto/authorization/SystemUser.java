/*
 * User account as passed across the api, together with its roles and preferences. Equality and
 * hashing rest on the id alone. nothingChanged compares the data fields instead.
 */
package pl.dormezo.mpp.mp.api.dto.authorization;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.mpp.domain.UserStatus;

@Getter
@Setter
@ToString(of = {"id", "login", "status"})
@EqualsAndHashCode(of = "id")
public class SystemUser implements Serializable {

    // Zero marks a user that is not yet stored, as isNewObject shows.
    private int id;
    @NotBlank(message = "{common.notNull}")
    private String login;
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    private UserStatus status;
    private Date createDate;
    // Both sets start empty, so addRole and roleCodes work without a null check unless a setter
    // puts null in.
    private Set<SystemRole> roles = new HashSet<>();
    private Set<SystemUserPreference> preferences = new HashSet<>();

    public boolean isNewObject() {
        return id == 0;
    }

    public void addRole(SystemRole role) {
        roles.add(role);
    }

    /**
     * True when the other user carries the same imported data: names, e-mail, password, status and role codes.
     */
    public boolean nothingChanged(SystemUser other) {
        // The id, createDate and preferences are left out. Roles are compared by their codes only,
        // so other role objects with the same codes count as unchanged.
        return Objects.equals(login, other.login) && Objects.equals(firstName, other.firstName)
                && Objects.equals(lastName, other.lastName) && Objects.equals(email, other.email)
                && Objects.equals(password, other.password) && status == other.status
                && roleCodes().equals(other.roleCodes());
    }

    private Set<String> roleCodes() {
        return roles.stream().map(SystemRole::getCode).collect(Collectors.toSet());
    }
}
