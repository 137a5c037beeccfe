/*
 * Persistent work session that owns a list of WorkSessionElementJPA entries and offers in-memory
 * lookups over them. Entries join through addElement, which links both sides and refreshes
 * lastUpdate, and leave through removeElement; orphan removal then deletes a removed entry from
 * the database on flush. Each find method scans the list in insertion order and returns the first
 * entry whose type matches along with one further key, or null if none does. The expiry and
 * rejection checks read scalar fields directly.
 */
package pl.dormezo.mpp.domain.mp.worksession;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.utils.HprDate;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.utils.DateUtil;

@Getter
@Setter
@Entity(name = "WorkSession")
public class WorkSessionJPA {
    /**
     * Column length shared by userName and description.
     */
    private static final int NAME_LENGTH = 512;

    @Id
    @SequenceGenerator(name = "worksessionjpa_id_generator", sequenceName = "SEQ_WORK_SESSION")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "worksessionjpa_id_generator")
    private Integer id;

    @Column
    @Enumerated(EnumType.STRING)
    private WorkSessionStatus status;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column
    private Date endDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column
    private Date expiryDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date lastUpdate;

    @Column(length = NAME_LENGTH)
    private String userName;

    @Column(length = NAME_LENGTH)
    private String description;

    /**
     * Hibernate's numeric_boolean type stores the flag as a number, 1 for true and 0 for false.
     */
    @Type(type = "numeric_boolean")
    private boolean remoteSession;

    /**
     * Inverse side of the element's workSession link; cascading all operations and orphan removal
     * make the session own its elements' lifecycle. The list starts out empty, so lookups on a new
     * session need no null check.
     */
    @OneToMany(mappedBy = "workSession", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<WorkSessionElementJPA> elements = new ArrayList<>();

    public void touch() {
        // lastUpdate is replaced by whatever DateUtil.touch derives from its current value.
        this.lastUpdate = DateUtil.touch(this.lastUpdate);
    }

    /**
     * Removes and returns the first entry with this type and id, or returns null if none matches;
     * removing through the iterator avoids changing the list while looping over it. An empty
     * operations set accepts any operation; otherwise an entry whose operation is not in the set
     * raises an exception and stays in the list. Unlike addElement, it does not call touch.
     */
    public WorkSessionElementJPA removeElement(Integer elementId, MpElementType type, Set<MpOperation> operations) {
        Iterator<WorkSessionElementJPA> it = this.elements.iterator();
        while (it.hasNext()) {
            WorkSessionElementJPA element = it.next();
            if (element.getType() == type && element.getElementId() == elementId) {
                if (!operations.isEmpty() && !operations.contains(element.getOperation())) {
                    throw new OblevikRuntimeException("operation not matched, allowed: " + operations + ", current:" + element.getOperation());
                }
                it.remove();
                return element;
            }
        }
        return null;
    }

    /**
     * Returns the groupId of the first entry with this type and code that has one; entries with no
     * group are skipped, so a later grouped entry can still be found. StringUtils.equals treats
     * two null codes as equal.
     */
    public Integer findOtherInGroup(MpElementType type, String code) {

        for (WorkSessionElementJPA e : elements) {
            if (e.getType() == type
                    && StringUtils.equals(e.getCode(), code)
                    && e.getGroupId() != null) {
                return e.getGroupId();
            }
        }
        return null;
    }


    /**
     * Ignores region version, so with the same code in two region versions the one added first is
     * returned.
     */
    public WorkSessionElementJPA findElement(String code, MpElementType type) {
        for (WorkSessionElementJPA e : elements) {
            if (e.getType() == type && StringUtils.equals(e.getCode(), code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Matches on the element's own id; if several entries share it, the one added first wins.
     */
    public WorkSessionElementJPA findElement(MpElementType type, int elementId) {
        for (WorkSessionElementJPA e : elements) {
            if (e.getType() == type && e.getElementId() == elementId) {
                return e;
            }
        }
        return null;
    }

    /**
     * The int is boxed and compared by baseElementIdEquals, so entries without a base id never
     * match.
     */
    public WorkSessionElementJPA findElementByBaseElementId(MpElementType type, int baseElementId) {
        return this.elements.stream().filter(element -> element.getType() == type && element.baseElementIdEquals(baseElementId)).findFirst().orElse(null);

    }

    /**
     * Region version must match as well: a null regionVersionId matches only entries with no
     * region version, and a non-null one matches by id.
     */
    public WorkSessionElementJPA findElement(MpElementType type, String code, Integer regionVersionId) {
        for (WorkSessionElementJPA e : elements) {
            if (e.getType() == type
                    && StringUtils.equals(e.getCode(), code)
                    && eq(regionVersionId, e.getRegionVersion() == null ? null : e.getRegionVersion().getId())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Equality that accepts nulls: eq(null, null) is true, while eq(3, null) and eq(null, 3) are
     * false.
     */
    private boolean eq(Integer a, Integer b) {
        if (a != null) {
            return a.equals(b);
        }
        return b == null;
    }

    /**
     * The back-reference is needed because the element's workSession field owns the relation and
     * is non-optional; touch then records the change.
     */
    public void addElement(WorkSessionElementJPA e) {
        elements.add(e);
        e.setWorkSession(this);
        touch();
    }

    public boolean isExpired() {
        // A null expiryDate means the session never expires; otherwise it counts as expired once
        // that moment has passed.
        return expiryDate != null && expiryDate.before(new Date());
    }

    public boolean isRejected() {
        return status.equals(WorkSessionStatus.REJECTED);
    }

    @Override
    public String toString() {
        // Prints the element count rather than the elements themselves, and 0 when the list is
        // null.
        return "WorkSession[id=" + id + ", status=" + status + ", user=" + userName + ", elements=" + (elements != null ? elements.size() : 0) + ", last=" + HprDate.formatTimestamp(lastUpdate) + "]";
    }
}
