/*
 * Persistent lock row tying a work session id to the server that holds it and the time it was
 * acquired. Only workSessionId and serverId have setters; the id comes from a sequence and
 * acquireLockDate is fixed when the object is constructed.
 */
package pl.dormezo.mpp.domain.mp.worksession;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

@Setter(AccessLevel.NONE)
@Getter
@Entity(name = "WorkSessionLock")
public class WorkSessionLock extends BaseEntity {

    @Id
    @SequenceGenerator(name = "worksessionlock_id_generator", sequenceName = "SEQ_WORK_SESSION_LOCK")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "worksessionlock_id_generator")
    private int id;

    @Column(name = "worksessionid")
    @Setter
    private int workSessionId;

    /**
     * For a new lock this is the moment of construction, not of saving, and no setter changes it
     * afterwards.
     */
    @Column(name = "acquirelockdate")
    private LocalDateTime acquireLockDate = LocalDateTime.now();

    @Column(name = "serverid")
    @Setter
    private String serverId;

    @Override
    public String toString() {
        return "WorkSessionLock{id=" + id + ", workSessionId=" + workSessionId + ", acquireLockDate=" + acquireLockDate
                + ", serverId='" + serverId + "'}";
    }
}
