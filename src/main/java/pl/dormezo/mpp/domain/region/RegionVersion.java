/*
 * A JPA entity for one numbered version of a Region. It records who created it and when, whether
 * it is active, archived or closed to editing, and when it last changed. Lifecycle callbacks fill
 * the creation fields before insert and pass lastUpdate through DateUtil.touch before each insert
 * and update. Deleting a version cascades to its user assignments and schedules, which are also
 * removed when dropped from their lists, while work session rows are left alone. The result-set
 * mapping lets native queries build VersionData objects directly.
 */
package pl.dormezo.mpp.domain.region;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Type;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.domain.objects.WorkSessionData;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * BatchSize lets Hibernate initialize up to 20 lazy RegionVersion references in one query. The
 * ColumnResult order must match the VersionData constructor's parameters, and each name must be a
 * column label in the native query. id, region_id and active are read as Integer, the last because
 * the flag is stored as a number.
 */
@Entity
@BatchSize(size = 20)
@SqlResultSetMapping(
    name = "VersionDataMapping",
    classes = @ConstructorResult(
        targetClass = VersionData.class,
        columns = {
            @ColumnResult(name = "id", type = Integer.class),
            @ColumnResult(name = "region_id", type = Integer.class),
            @ColumnResult(name = "code"),
            @ColumnResult(name = "profile_code"),
            @ColumnResult(name = "versionNumber"),
            @ColumnResult(name = "active", type = Integer.class),
            @ColumnResult(name = "description")
        }
    )
)
public class RegionVersion {

  private static final int DESCRIPTION_LENGTH = 512;
  private static final int NUMBER_LENGTH = 50;

  @Id
  @SequenceGenerator(
      name = "regionversion_id_generator",
      sequenceName = "SEQ_REGION_VERSION"
  )
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "regionversion_id_generator")
  private Integer id;

  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  private Region region;

  // Mapped to the column versionNumber, the same label VersionDataMapping reads.
  @Column(length = NUMBER_LENGTH, name = "versionNumber")
  private String number;

  @Column(length = DESCRIPTION_LENGTH)
  private String description;

  /**
   * Data i czas utworzenia wersji
   */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(nullable = false)
  private Date createdDate;

  /**
   * Uzytkownik, ktory utworzyl wersje (login)
   */
  @Column
  private String createdBy;

  @Column
  @Type(type = "numeric_boolean")
  private boolean active;

  /**
   * Czas ostatniej zmiany w bazie dla wersji
   */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(nullable = false)
  private Date lastUpdate = new Date();

  /**
   * Wersja zarchiwizowana
   */
  @Column(nullable = false)
  @Type(type = "numeric_boolean")
  private boolean archive;

  @Column(nullable = false)
  @Type(type = "numeric_boolean")
  private boolean editionDisable;

  // Removing a version deletes these assignments, and taking one out of the list deletes its row
  // on flush.
  @OneToMany(
      mappedBy = "regionVersion",
      fetch = FetchType.LAZY,
      cascade = CascadeType.REMOVE,
      orphanRemoval = true
  )
  private List<UserRegionVersion> userVersions = new ArrayList<>();

  @OneToMany(
      mappedBy = "regionVersion",
      fetch = FetchType.LAZY,
      cascade = CascadeType.REMOVE,
      orphanRemoval = true
  )
  private List<RegionVersionSchedule> scheduledVersions = new ArrayList<>();

  // Has no cascade or orphan removal, so deleting a version leaves these rows untouched.
  @OneToMany(mappedBy = "regionVersion", fetch = FetchType.LAZY)
  private List<WorkSessionData> workSessionDatas = new ArrayList<>();

  // Runs once before the insert, so it replaces any value passed earlier to setCreatedDate or
  // setCreatedBy. createdBy is whatever login LoginHelper reports at that moment.
  @PrePersist
  public void created() {
    this.createdDate = new Date();
    this.createdBy = LoginHelper.getCurrentUserName();
    this.lastUpdate = DateUtil.touch(this.lastUpdate);
  }

  // Runs only when Hibernate flushes an UPDATE for this row, so a version with no changed fields
  // keeps its old lastUpdate.
  @PreUpdate
  public void onUpdate() {
    this.lastUpdate = DateUtil.touch(this.lastUpdate);
  }

  // Returns null when no region is set; otherwise reading the code may load the lazy Region.
  @Transient
  public String getRegionCode() {
    return region != null ? region.getCode() : null;
  }

  // A value set here goes through DateUtil.touch on the next insert or update, so the stored value
  // is whatever touch returns.
  public void setLastUpdate(Date lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  // Uses only this row's own fields, so printing does not load the lazy region.
  @Override
  public String toString() {
    return "RegionVersion[id=" + id + ", number=" + number + ", active=" + active + ", last=" + DateUtil.printTimestamp(
        lastUpdate) + "]";
  }

  // Includes id, so an unsaved version (null id) equals another with the same fields, and its hash
  // code changes once the sequence assigns an id. Keep unsaved instances out of hash-based sets
  // across persist. Dates and child lists are not compared.
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RegionVersion that = (RegionVersion) o;
    return active == that.active && archive == that.archive && editionDisable == that.editionDisable && Objects.equals(
        id, that.id) && Objects.equals(region, that.region) && Objects.equals(number,
        that.number) && Objects.equals(description, that.description) && Objects.equals(createdBy, that.createdBy);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, region, number, description, createdBy, active, archive, editionDisable);
  }

  // <editor-fold desc="getters">

  public Integer getId() {
    return id;
  }

  public Region getRegion() {
    return region;
  }

  public String getNumber() {
    return number;
  }

  public String getDescription() {
    return description;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public boolean isActive() {
    return active;
  }

  public Date getLastUpdate() {
    return lastUpdate;
  }

  public boolean isArchive() {
    return archive;
  }

  public boolean isEditionDisable() {
    return editionDisable;
  }

  public List<UserRegionVersion> getUserVersions() {
    return userVersions;
  }

  public List<RegionVersionSchedule> getScheduledVersions() {
    return scheduledVersions;
  }

  // </editor-fold>

  // <editor-fold desc="setters">

  public void setId(Integer id) {
    this.id = id;
  }

  public void setRegion(Region region) {
    this.region = region;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setArchive(boolean archive) {
    this.archive = archive;
  }

  public void setEditionDisable(boolean editionDisable) {
    this.editionDisable = editionDisable;
  }

  public void setUserVersions(List<UserRegionVersion> userVersions) {
    this.userVersions = userVersions;
  }

  public void setScheduledVersions(List<RegionVersionSchedule> scheduledVersions) {
    this.scheduledVersions = scheduledVersions;
  }

  // </editor-fold>

}
