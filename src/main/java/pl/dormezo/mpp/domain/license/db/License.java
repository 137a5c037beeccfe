/*
 * JPA entity that stores one license as a database row: its signature, validity window, license
 * number, licensee, an optional CPU core limit and optional free-text conditions. The fields are
 * set and read through plain setters and getters. Identity comes from Identifiable, while equals
 * and hashCode are generated by Lombok.
 */
package pl.dormezo.mpp.domain.license.db;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.EqualsAndHashCode;
import pl.dormezo.hyperon.common.domain.Identifiable;

@EqualsAndHashCode
@Entity
public class License extends Identifiable {

    /**
     * Held as text, while the XML License carries its signature as a byte array, so the two forms
     * differ in type.
     */
    @Column(nullable = false)
    private String signature;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date validFrom;

    /**
     * Unlike validFrom, this column has no nullable=false, so a row may be stored without an end
     * date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date validTo;

    @Column(nullable = false)
    private String licenseNumber;

    @Column(nullable = false)
    private String licensee;

    /**
     * Nullable Integer with no range check here, so the limit may be absent, zero or negative.
     */
    private Integer permittedCpuCores;

    @Lob
    private String specialConditions;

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
