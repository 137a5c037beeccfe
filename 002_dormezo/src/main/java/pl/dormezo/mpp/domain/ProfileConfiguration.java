package pl.dormezo.mpp.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.type.NumericBooleanConverter;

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

    /**
     * Holds the tag's name, not its id. TagManagementDao joins on this value.
     */
    @Column(name = "default_tag")
    private String defaultTag;

    /**
     * Stored as 0 or 1 in a numeric column. The flags below use the same converter.
     */
    @Column(name = "add_tag_to_new_parameters")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean addTagAutomaticallyToNewParameters;

    @Column(name = "add_tag_to_new_functions")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean addTagAutomaticallyToNewFunctions;

    @Column(name = "add_tag_to_new_flows")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean addTagAutomaticallyToNewFlows;

    @Column(name = "filter_parameters")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean shouldFilterParameters;

    @Column(name = "filter_functions")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean shouldFilterFunctions;

    @Column(name = "filter_flows")
    @Convert(converter = NumericBooleanConverter.class)
    private boolean shouldFilterFlows;

    @OneToOne
    @MapsId
    @JoinColumn(name = "profile_code")
    private DomainProfile profile;

    /**
     * Null-safe: two nulls count as equal, and a null default compared with any non-null tag
     * returns true.
     */
    public boolean isNotEqualDefaultTag(String tagToCompare) {
        return !StringUtils.equals(defaultTag, tagToCompare);
    }
}
