/*
 * Stores a named set of simulation parameters as LOB content with a sequence-generated id and who
 * last modified it. The touch callback stamps modifiedDate on each insert and flushed update.
 */
package pl.dormezo.mpp.domain.mp.simulation;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class LifeSimulationParameters {

    @Id
    @SequenceGenerator(name = "lifesimulationparameters_id_generator", sequenceName = "SEQ_LIFE_SIMULATION_PARAMETERS")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "lifesimulationparameters_id_generator")
    private Integer id;
    private String name;
    @Lob
    private String content;
    private String modifiedBy;
    /**
     * Overwritten by touch on every save, so a value set through the setter does not survive
     * persisting.
     */
    private Date modifiedDate;

    @PrePersist
    @PreUpdate
    void touch() {
        modifiedDate = new Date();
    }
}
