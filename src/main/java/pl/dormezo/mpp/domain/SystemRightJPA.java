/*
 * JPA entity for one right, identified by its code, which roles group together; the role side owns
 * the many-to-many link.
 */
package pl.dormezo.mpp.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "system_right")
@Getter
@Setter
public class SystemRightJPA {

    @Id
    @SequenceGenerator(name = "system_right_id_generator", sequenceName = "SEQ_SYSTEM_RIGHT")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "system_right_id_generator")
    private Integer id;
    private String code;
    private String description;
    /**
     * Set to the construction time; a row loaded from the database replaces it with the stored
     * value.
     */
    private Date createDate = new Date();
    /**
     * Inverse side: link rows in system_role_right are written only from SystemRoleJPA.rights, so
     * adding a role here alone stores nothing.
     */
    @ManyToMany(mappedBy = "rights")
    private Set<SystemRoleJPA> roles = new HashSet<>();
}
