/*
 * Persistent entry recording one element touched in a work session: its code, id, type, the
 * operation applied and when, plus an optional region version, base element id and group id.
 * Entries are built with the five-argument constructor and then attached through
 * WorkSessionJPA.addElement, which sets the required session link. The session's find and remove
 * methods match entries by type together with code, element id, base id or region version.
 */
package pl.dormezo.mpp.domain.mp.worksession;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;

@Getter
@Setter
@NoArgsConstructor
@ToString
@Entity(name = "WorkSessionElement")
@Table(indexes = {@Index(name = "ELEMENT_BY_GROUP", columnList = "groupId", unique = false)})
public class WorkSessionElementJPA {

    @Id
    @SequenceGenerator(name = "worksessionelementjpa_id_generator", sequenceName = "SEQ_WORK_SESSION_ELEMENT")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "worksessionelementjpa_id_generator")
    private Integer id;

    // Owning side of the session's elements collection; it must not be null, so an element cannot
    // be saved until addElement or setWorkSession has linked it.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private WorkSessionJPA workSession;

    @Column
    private String code;

    // Primitive int, so it defaults to 0 and the session's lookups compare it with ==.
    @Column
    private int elementId;

    @Column
    @Enumerated(EnumType.STRING)
    private MpElementType type;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date createDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date operationDate;

    @Column
    @Enumerated(EnumType.STRING)
    private MpOperation operation;

    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "regionversionid_id")
    private RegionVersion regionVersion;

    @Column
    private Integer baseElementId;

    @Column
    private Integer groupId;

    // Both dates are set when the object is constructed; workSession, baseElementId and groupId
    // stay null until set separately.
    public WorkSessionElementJPA(String code, int elementId, MpElementType type, MpOperation operation, RegionVersion regionVersion) {
        this.code = code;
        this.elementId = elementId;
        this.type = type;
        this.operation = operation;
        this.createDate = new Date();
        this.operationDate = new Date();
        this.regionVersion = regionVersion;
    }

    public boolean baseElementIdEquals(Integer baseElementId) {
        // An element with no base id never matches, even when the argument is also null: stored 7
        // with argument 7 gives true, stored null with argument null gives false.
        return this.baseElementId != null && this.baseElementId.equals(baseElementId);
    }
}
