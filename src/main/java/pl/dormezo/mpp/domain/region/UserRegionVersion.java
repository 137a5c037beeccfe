/*
 * A JPA entity assigning a RegionVersion to a user identified only by login name. It is the owning
 * side of RegionVersion.userVersions, so rows are deleted with their version or when removed from
 * that list. The mapping lets native queries build UserVersionData objects.
 */
package pl.dormezo.mpp.domain.region;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.SqlResultSetMapping;

import pl.dormezo.mpp.mp.manager.model.UserVersionData;

/**
 * Columns are passed to the UserVersionData constructor in this order: username first, then the
 * same fields VersionDataMapping reads. Each name must appear as a column label in the native
 * query.
 */
@Entity
@SqlResultSetMapping(
    name = "UserVersionDataMapping",
    classes = @ConstructorResult(
        targetClass = UserVersionData.class,
        columns = {
            @ColumnResult(name = "username"),
            @ColumnResult(name = "id", type = Integer.class),
            @ColumnResult(name = "region_id", type = Integer.class),
            @ColumnResult(name = "code"),
            @ColumnResult(name = "profile_code"),
            @ColumnResult(name = "versionnumber"),
            @ColumnResult(name = "active", type = Integer.class),
            @ColumnResult(name = "description")
        }
    )
)
public class UserRegionVersion {

  @Id
  @SequenceGenerator(
      name = "userregionversion_id_generator",
      sequenceName = "SEQ_USER_REGION_VERSION"
  )
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "userregionversion_id_generator")
  private Integer id;

  // A required column holding a login string, not a relation to any user entity.
  @Column(nullable = false)
  private String userName;

  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  private RegionVersion regionVersion;


  // <editor-fold desc="getters and setters">
  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public RegionVersion getRegionVersion() {
    return regionVersion;
  }

  public void setRegionVersion(RegionVersion regionVersion) {
    this.regionVersion = regionVersion;
  }
  // </editor-fold>

}
