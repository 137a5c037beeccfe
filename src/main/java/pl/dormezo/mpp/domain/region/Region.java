/*
 * Persists a region with a sequence-generated id, a code, a description, a 0/1 archive flag, an
 * optional lazy profile joined by profile_code, and its versions; created() stamps creator and
 * date just before insert.
 */
package pl.dormezo.mpp.domain.region;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.SequenceGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.annotations.Type;

import lombok.Getter;
import lombok.Setter;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.domain.DomainProfile;

@Entity
@Getter
@Setter
public class Region {

    @Id
    @SequenceGenerator(name = "region_id_generator", sequenceName = "SEQ_REGION")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "region_id_generator")
    private Integer id;
    private String code;
    private String description;
    private Date createdDate;
    private String createdBy;
    @Type(type = "numeric_boolean")
    private boolean archive;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "profile_code")
    private DomainProfile profile;
    /**
     * Inverse side, owned by RegionVersion.region and not cascaded, so adding a version here alone
     * stores nothing.
     */
    @OneToMany(mappedBy = "region")
    private List<RegionVersion> regionVersions = new ArrayList<>();

    /**
     * Runs once before insert, replacing any createdDate or createdBy set through the Lombok
     * setters.
     */
    @PrePersist
    public void created() {
        this.createdDate = new Date();
        this.createdBy = LoginHelper.getCurrentUserName();
    }

    /** Marks the region as archived; archived regions are kept but no longer used. */
    public void archive() {
        // Only the flag changes; unlike DomainTypeCollection.archive(), the code is left as is.
        this.archive = true;
    }

}
