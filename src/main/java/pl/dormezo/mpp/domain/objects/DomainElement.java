/*
 * Maps one instance of a domain type as a JPA entity, tied to a profile, a required collection, an
 * optional region version and an optional parent element. Child elements, attribute values, extra
 * attributes and references hang off it through one-to-many lists whose owning side is in those
 * entities. Each of those lists cascades every operation and removes orphans, so dropping an item
 * from a list deletes its row on flush. Tags form a many-to-many set that addFreshTags replaces as
 * a whole. lastUpdate is recomputed through DateUtil.touch both by the JPA pre-update callback and
 * by explicit touch calls.
 */
package pl.dormezo.mpp.domain.objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Type;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * Instancja typu dziedziny. Na przykładzie PA, element to na przykład PA_00000041.
 */
@Entity
public class DomainElement extends BaseEntity {
    public static final int MAX_CODE_LENGTH = 100;
    public static final int MAX_NAME_LENGTH = 255;

    @Id
    @SequenceGenerator(name = "domainelement_id_generator", sequenceName = "SEQ_DOMAIN_ELEMENT")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domainelement_id_generator")
    @Getter @Setter private int id;

    @ManyToOne @Getter @Setter private DomainProfile profile;
    // aktualiny parent tego elementu - jeżeli jakiś jest - zmienia się podczas powstawania wersji
    // roboczej i pierwszego zatwierdzenia
    @ManyToOne(fetch = FetchType.LAZY) @Getter @Setter private DomainElement parent;

    /**
     * Because optional is false, an element must have a collection set before it is persisted.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false) @Getter @Setter private DomainTypeCollection collection;
    @ManyToOne(fetch = FetchType.LAZY) @Getter @Setter private RegionVersion regionVersion;

    @Column(length = MAX_CODE_LENGTH, nullable = false) @Getter @Setter @Size(max = MAX_CODE_LENGTH)
    private String code;

    @Column(nullable = false) @Getter @Setter @Size(max = MAX_NAME_LENGTH)
    private String name;
    @Column @Getter @Setter private String description;

    /**
     * Stored as 0 or 1 through the numeric_boolean type.
     */
    @Column(nullable = false) @Getter @Setter
    @Type(type = "numeric_boolean")
    private boolean archive;

    /**
     * Kept as a plain nullable integer rather than an entity link, so no join, lazy loading or
     * cascade applies to it.
     */
    @Column @Getter @Setter
    private Integer copyFromId;

    // Czy jest głównym elementem przedstawiającym ten element dziedziny w przypadku kiedy jest skopiowany
    @Column(nullable = false) @Getter @Setter
    @Type(type = "numeric_boolean")
    private boolean head;

    /**
     * A primitive int on a non-null column: if it is never set, the row is stored with 0.
     */
    @Column(nullable = false) @Getter @Setter private int workSessionId;

    /**
     * Initialised on construction, so the non-null column already has a value on the first insert,
     * before any touch or update callback.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false) @Getter @Setter private Date lastUpdate = new Date();

    /**
     * Children load sorted by code. Through cascade ALL and orphan removal, removing an element
     * also removes its whole subtree of children.
     */
    @OneToMany(mappedBy = "parent", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("code")
    @Getter @Setter private List<DomainElement> children = new ArrayList<>();

    /**
     * Lets the provider initialise this lazy list for up to 20 elements in one query instead of
     * one query per element.
     */
    @BatchSize(size = 20)
    @OneToMany(mappedBy = "domainElement", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @Getter @Setter private List<DomainElementAttribute> attributes = new ArrayList<>();

    @BatchSize(size = 20)
    @OneToMany(mappedBy = "domainElement", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @Getter @Setter private List<DomainElementExtraAttr> extraAttributes = new ArrayList<>();

    @BatchSize(size = 20)
    @OneToMany(mappedBy = "parent", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @Getter @Setter private List<DomainReference> references = new ArrayList<>();

    /**
     * Has no cascade, so tags must already be persistent. Being a HashSet, it relies on Tag equals
     * and hashCode to drop duplicates.
     */
    @ManyToMany
    @BatchSize(size = 20)
    @Getter @Setter private Set<Tag> categories = new HashSet<>();

    /**
     * Fires only when the provider flushes an update of this row, not on insert. A new element
     * therefore keeps its construction-time lastUpdate until it is changed.
     */
    @PreUpdate
    public void onUpdate() {
        this.lastUpdate = DateUtil.touch(this.lastUpdate);
    }

    /**
     * Applies the same DateUtil.touch step as onUpdate, on demand and independently of any flush.
     */
    public void touch() {
        this.lastUpdate = DateUtil.touch(this.lastUpdate);
    }

    public void addTag(Tag category) {
        this.categories.add(category);
    }

    /**
     * Clears before adding, so an empty collection leaves the element with no tags. A null
     * collection makes addAll throw after the set has already been cleared.
     */
    public void addFreshTags(Collection<Tag> tagList) {
        this.categories.clear();
        this.categories.addAll(tagList);
    }
}
