/*
 * Maps the LICENSE table to a mutable JPA entity that holds a signed license: its signature,
 * validity window, number, licensee, optional core limit and free-text conditions. Persistence
 * code fills it through setters and reads it back through getters. The id comes from a database
 * sequence when the entity is first saved.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import java.util.Date;

import lombok.EqualsAndHashCode;
import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

/**
 * Equality and hash code are built from this class's own fields, id included, and ignore the state
 * held in BaseEntity.
 */
@EqualsAndHashCode(callSuper = false)
@Entity
@Table(name = "LICENSE")
public class LicenseJPAEntity extends BaseEntity {

    /**
     * Ids are drawn from the SEQ_LICENSE sequence. As a primitive int, the field reads 0 until the
     * entity has been persisted.
     */
    @Id
    @SequenceGenerator(name = "licensejpaentity_id_generator", sequenceName = "SEQ_LICENSE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "licensejpaentity_id_generator")
    private int id;
    @Column(nullable = false)
    private String signature;
    /**
     * Stored as a full timestamp, so the time of day is kept and takes part in query comparisons.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date validFrom;
    /**
     * May be null, which the active-license query treats as a license with no end.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date validTo;
    @Column(nullable = false)
    private String licenseNumber;
    @Column(nullable = false)
    private String licensee;
    private Integer permittedCpuCores;
    /**
     * Large object column, whose length gives schema generation room for 1048576 characters.
     */
    @Lob
    @Column(length = 1048576)
    private String specialConditions;

    public void setId(int id) {
        this.id = id;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    public void setPermittedCpuCores(Integer permittedCpuCores) {
        this.permittedCpuCores = permittedCpuCores;
    }

    public void setSpecialConditions(String specialConditions) {
        this.specialConditions = specialConditions;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getSignature() {
        return signature;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getLicensee() {
        return licensee;
    }

    public Integer getPermittedCpuCores() {
        return permittedCpuCores;
    }

    public String getSpecialConditions() {
        return specialConditions;
    }
}
