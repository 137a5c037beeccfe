/*
 * A JPA entity that stores one action per row, with the fields for both schedule kinds kept in a
 * single table.
 */
package pl.dormezo.mpp.mp.service.actions;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;

import java.util.Date;

import org.hibernate.annotations.Type;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored action; cron is set for cron actions, initialDelay/period/fixedRate for periodic ones.
 */
@Entity
@Getter
@Setter
public class PersistentAction {

    /**
     * Ids are taken from the SEQ_PERSISTENT_ACTION database sequence.
     */
    @Id
    @SequenceGenerator(name = "persistentaction_id_generator", sequenceName = "SEQ_PERSISTENT_ACTION")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "persistentaction_id_generator")
    private int id;
    private String action;
    /**
     * The input is kept as a String in a large-object column.
     */
    @Lob
    private String input;
    /**
     * numeric_boolean stores the flag as 0 or 1; fixedRate below is stored the same way.
     */
    @Type(type = "numeric_boolean")
    private boolean endOnSuccess;
    private Date created;
    private Date lastExecuted;
    private Date lastCompleted;
    private Integer maxTries;
    private Date tryUntil;
    private int executionCount;
    private long initialDelay;
    private long period;
    @Type(type = "numeric_boolean")
    private boolean fixedRate;
    private String cron;
    private String timeZoneId;

    /**
     * Returns the same value as the Lombok getter, under a different name.
     */
    public boolean shouldEndOnSuccess() {
        return endOnSuccess;
    }
}
