/*
 * JPA entity for a role that gathers rights and is held by users. It owns the role-right link
 * table, while the user-role link is owned by SystemUserJPA.roles. A static helper joins the codes
 * of several roles into one string.
 */
package pl.dormezo.mpp.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "system_role")
@Getter
@Setter
public class SystemRoleJPA {

    @Id
    @SequenceGenerator(name = "system_role_id_generator", sequenceName = "SEQ_SYSTEM_ROLE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "system_role_id_generator")
    private int id;
    private String code;
    private String description;
    private Date createDate = new Date();
    @ManyToMany(mappedBy = "roles")
    private Set<SystemUserJPA> users = new HashSet<>();
    /**
     * Owning side of the role-right link; changes to this set are what persist rows in
     * system_role_right.
     */
    @ManyToMany
    @JoinTable(name = "system_role_right")
    private Set<SystemRightJPA> rights = new HashSet<>();

    /**
     * Does not add this role to right.getRoles(), so that inverse set stays stale in memory until
     * reloaded.
     */
    public void addRight(SystemRightJPA right) {
        rights.add(right);
    }

    /**
     * Adds only to the inverse set; the link is stored only if the user's roles set also gets this
     * role, e.g. through SystemUserJPA.addRole.
     */
    public void addUser(SystemUserJPA user) {
        users.add(user);
    }

    /**
     * Joins codes in iteration order with commas and no spaces, e.g. roles ADMIN then USER give
     * "ADMIN,USER"; a null code is written as "null".
     */
    public static String getRolesCodes(Iterable<SystemRoleJPA> roles) {
        return StreamSupport.stream(roles.spliterator(), false).map(SystemRoleJPA::getCode).collect(Collectors.joining(","));
    }
}
