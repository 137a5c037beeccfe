/*
 * Entity for one configuration value, keyed by area and parameter code, with creation and
 * modification audit fields.
 */
package pl.dormezo.mpp.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;

import java.util.Date;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equal by id, so saveAll deletes only the stored rows that the UI dropped.
 */
@Entity
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = "id")
public class ConfigParams {

    @Id
    @SequenceGenerator(name = "config_params_id_generator", sequenceName = "SEQ_CONFIG_PARAMS")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "config_params_id_generator")
    private Integer id;
    private String area;
    private String paramCode;
    private String paramValue;
    /**
     * Set when the object is constructed; when JPA loads a row, the stored value replaces it.
     */
    private Date createdDate = new Date();
    private String modifiedBy;
    private Date modifiedDate;

    /**
     * Runs before both insert and update, so modifiedDate is refreshed on every save.
     */
    @PrePersist
    @PreUpdate
    void touch() {
        modifiedDate = new Date();
    }

    /**
     * Null-safe comparison of area, code and value only; id, dates and modifiedBy are ignored. For
     * example, same area and code with values "1" and "2" gives true. other must not be null.
     */
    public boolean wasModified(ConfigParams other) {
        return !Objects.equals(area, other.area) || !Objects.equals(paramCode, other.paramCode)
                || !Objects.equals(paramValue, other.paramValue);
    }
}
