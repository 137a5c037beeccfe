/*
 * A JPA entity that stores a named, described filter definition as large text, with a flag and an
 * optional owning user. Ids come from the SEQ_PARAMETER_FILTER sequence. Lombok generates the
 * accessors and the no-argument constructor that JPA needs.
 */
package pl.dormezo.mpp.domain.mp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

import org.hibernate.annotations.Type;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import pl.dormezo.mpp.domain.SystemUserJPA;

/**
 * A saved parameter list filter, visible to its owner or, when global, to everyone.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ParameterFilter {

    @Id
    @SequenceGenerator(name = "parameterfilter_id_generator", sequenceName = "SEQ_PARAMETER_FILTER")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "parameterfilter_id_generator")
    private Integer id;
    private String name;
    private String description;
    @Lob
    @Column(name = "filter_def")
    private String filter;
    /**
     * numeric_boolean stores the flag in global_flag as a number rather than a native boolean.
     */
    @Type(type = "numeric_boolean")
    @Column(name = "global_flag")
    private boolean global;
    /**
     * Without optional=false the owner may be null, and lazy fetch loads the user only on access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private SystemUserJPA owner;

    /**
     * Leaves filter, owner and global (false) unset for the setters.
     */
    public ParameterFilter(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
