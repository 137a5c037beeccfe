/*
 * A JPA entity placing a RegionVersion in a time window given by validFrom and editableTo, with
 * the insert time stamped automatically.
 */
package pl.dormezo.mpp.domain.region;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.SequenceGenerator;

import java.util.Date;

/**
 * Wersja regionu w przedziale czasowym
 */
@Entity
public class RegionVersionSchedule {

  @Id
  @SequenceGenerator(
      name = "regionversionschedule_id_generator",
      sequenceName = "SEQ_REGION_VERSION_SCHEDULE"
  )
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "regionversionschedule_id_generator")
  private Integer id;

  /**
   * Owning side of RegionVersion.scheduledVersions. Schedules are deleted with their version or
   * when removed from that list.
   */
  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  private RegionVersion regionVersion;

  /**
   * Data początkowa miesiąca/miesięcy
   */
  @Column(nullable = false)
  private Date validFrom;

  /**
   * Data końcowa miesiąca/miesięcy
   */
  @Column(nullable = false)
  private Date editableTo;

  @Column
  private Date createdDate;

  /**
   * Runs before insert and overwrites any value given to setCreatedDate.
   */
  @PrePersist
  public void created() {
    this.createdDate = new Date();
  }

  /**
   * Reads through the lazy regionVersion, which may load it, and throws NullPointerException when
   * regionVersion is null.
   */
  public String getRegionVersionNumber() {
    return regionVersion.getNumber();
  }

  // <editor-fold desc="getters">
  public Integer getId() {
    return id;
  }

  public RegionVersion getRegionVersion() {
    return regionVersion;
  }

  public Date getValidFrom() {
    return validFrom;
  }

  public Date getEditableTo() {
    return editableTo;
  }

  public Date getCreatedDate() {
    return createdDate;
  }
  // </editor-fold>

  // <editor-fold desc="setters">
  public void setId(Integer id) {
    this.id = id;
  }

  public void setRegionVersion(RegionVersion regionVersion) {
    this.regionVersion = regionVersion;
  }

  public void setValidFrom(Date validFrom) {
    this.validFrom = validFrom;
  }

  public void setEditableTo(Date editableTo) {
    this.editableTo = editableTo;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }
  // </editor-fold>

}
