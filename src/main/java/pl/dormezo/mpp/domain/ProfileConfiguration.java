/*
 * JPA entity with a profile's tagging settings: the default tag name and per-kind flags for adding
 * it to new items and for filtering them. Its key is the owning profile's code.
 */
package pl.dormezo.mpp.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;

/**
 * Represents a profile configuration in the system.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "code")
@Entity
@Table(name = "profile_configuration")
public class ProfileConfiguration {

    @Id
    @Column(name = "profile_code", nullable = false)
    private String code;

    @Column(name = "default_tag")
    private String defaultTag;

    /**
     * Stored as a number column, 1 for true and 0 for false.
     */
    @Column(name = "add_tag_to_new_parameters")
    @Type(type = "numeric_boolean")
    private boolean addTagAutomaticallyToNewParameters;

    @Column(name = "add_tag_to_new_functions")
    @Type(type = "numeric_boolean")
    private boolean addTagAutomaticallyToNewFunctions;

    @Column(name = "add_tag_to_new_flows")
    @Type(type = "numeric_boolean")
    private boolean addTagAutomaticallyToNewFlows;

    @Column(name = "filter_parameters")
    @Type(type = "numeric_boolean")
    private boolean shouldFilterParameters;

    @Column(name = "filter_functions")
    @Type(type = "numeric_boolean")
    private boolean shouldFilterFunctions;

    @Column(name = "filter_flows")
    @Type(type = "numeric_boolean")
    private boolean shouldFilterFlows;

    /**
     * Supplies the primary key, so the configuration cannot exist without its profile.
     */
    @OneToOne
    @MapsId
    @JoinColumn(name = "profile_code")
    private DomainProfile profile;

    /**
     * Null-safe: with no default tag, null returns false and "x" returns true.
     */
    public boolean isNotEqualDefaultTag(String tagToCompare) {
        return !StringUtils.equals(defaultTag, tagToCompare);
    }
}
