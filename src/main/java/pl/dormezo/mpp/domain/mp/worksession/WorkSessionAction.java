/*
 * Persistent record of one action within a work session: its type, stored by enum name, and an
 * optional id of the object it concerns. Lombok generates a getter and setter for every field. The
 * owning session is loaded lazily, only when it is first read.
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.Setter;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

@Setter
@Getter
@Entity(name = "WorkSessionAction")
public class WorkSessionAction extends BaseEntity {

    /**
     * Primitive int, so an unsaved action reads 0 until the sequence assigns its id.
     */
    @Id
    @SequenceGenerator(name = "worksessionaction_id_generator", sequenceName = "SEQ_WORK_SESSION_ACTION")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "worksessionaction_id_generator")
    private int id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "worksession_id")
    private WorkSessionJPA workSession;

    @Column(name = "object_id", length = 100)
    private Integer objectId;

    /**
     * Stored as the constant's name, so renaming a WorkSessionActionType constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type", length = 50, nullable = false)
    private WorkSessionActionType type;

    @Override
    public String toString() {
        // Prints only scalar fields, so the lazy session is not loaded.
        return "WorkSession[id=" + id + ", objectId=" + objectId + ", type=" + type + "]";
    }
}
