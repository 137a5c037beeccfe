/*
 * A JPA entity that ties a work session, held only as an integer id, to a region version. It marks
 * whether the session is the head and whether it is archived, and records the region version it
 * was copied from.
 */
package pl.dormezo.mpp.domain.objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

import org.hibernate.annotations.Type;

import pl.dormezo.mpp.domain.region.RegionVersion;

@Entity
public class WorkSessionData {

  @Id
  @SequenceGenerator(
      name = "worksessiondata_id_generator",
      sequenceName = "SEQ_WORK_SESSION_DATA"
  )
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "worksessiondata_id_generator")
  private Integer id;

  /**
   * A plain number rather than a mapped relation, so no foreign key to a session entity is
   * declared for it.
   */
  @Column
  private Integer workSessionId;

  /**
   * Stored as 0/1 through the numeric_boolean type. Both head and archive are required columns.
   */
  @Column(nullable = false)
  @Type(type = "numeric_boolean")
  private boolean head;

  @Column(nullable = false)
  @Type(type = "numeric_boolean")
  private boolean archive;

  /**
   * Id wersji regionu, z którego skopiowana jest sesja pracy
   */
  @Column
  private Integer copyFromId;

  /**
   * Owning side of RegionVersion.workSessionDatas. Unlike the other region-version links it is
   * optional, so a row may have no version, and removing a RegionVersion does not cascade to these
   * rows.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  private RegionVersion regionVersion;


  /**
   * JPA needs a no-argument constructor to instantiate rows.
   */
  public WorkSessionData() {
  }

  // <editor-fold desc="getters">
  public Integer getId() {
    return id;
  }

  public Integer getWorkSessionId() {
    return workSessionId;
  }

  public boolean isHead() {
    return head;
  }

  public boolean isArchive() {
    return archive;
  }

  public Integer getCopyFromId() {
    return copyFromId;
  }

  public RegionVersion getRegionVersion() {
    return regionVersion;
  }

  // </editor-fold>

  // <editor-fold desc="setters">

  public void setId(Integer id) {
    this.id = id;
  }

  public void setWorkSessionId(Integer workSessionId) {
    this.workSessionId = workSessionId;
  }

  public void setHead(boolean head) {
    this.head = head;
  }

  public void setArchive(boolean archive) {
    this.archive = archive;
  }

  public void setCopyFromId(Integer copyFromId) {
    this.copyFromId = copyFromId;
  }

  public void setRegionVersion(RegionVersion regionVersion) {
    this.regionVersion = regionVersion;
  }
  // </editor-fold>

}
