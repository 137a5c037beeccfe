/*
 * JPA entity for a system user: login data, personal details, status, held roles and owned
 * preferences. The user owns the user-role link table, while preferences share the user's
 * lifecycle through cascade and orphan removal. addPreference sets both sides of the preference
 * link, and onUpdate refreshes lastUpdate only when code calls it.
 */
package pl.dormezo.mpp.domain;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "system_user")
@Getter
@Setter
public class SystemUserJPA {

    @Id
    @SequenceGenerator(name = "system_user_id_generator", sequenceName = "SEQ_SYSTEM_USER")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "system_user_id_generator")
    private int id;
    private String login;
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    @Enumerated(EnumType.STRING)
    private UserStatus status;
    private Date createDate = new Date();
    private Date lastUpdate = new Date();
    @ManyToMany
    @JoinTable(name = "system_user_role")
    private Set<SystemRoleJPA> roles = new HashSet<>();
    /**
     * Cascade ALL with orphan removal: preferences are saved and deleted with the user, and one
     * removed from this set is deleted from its table.
     */
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<SystemUserPreferenceJPA> preferences = new HashSet<>();

    /**
     * Writes only the owning set, which is enough to persist the system_user_role row;
     * role.getUsers() is left unchanged.
     */
    public void addRole(SystemRoleJPA role) {
        roles.add(role);
    }

    /** Stamps the last update time. */
    public void onUpdate() {
        // No lifecycle annotation triggers this, so lastUpdate stays at its old value unless a
        // caller invokes it.
        lastUpdate = new Date();
    }

    public void addPreference(SystemUserPreferenceJPA preference) {
        // The preference owns the foreign key, so the back reference must be set before saving or
        // the row is stored with no user.
        preference.setUser(this);
        preferences.add(preference);
    }
}
