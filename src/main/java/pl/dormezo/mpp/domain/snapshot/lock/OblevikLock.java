/*
 * Maps one stored lock record: which lock type is held, when it was acquired, by which server and
 * user, with a free-text description. Values arrive only through setters, and just before the
 * first insert the description and server id are cut down to at most 255 characters.
 */
package pl.dormezo.mpp.domain.snapshot.lock;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.SequenceGenerator;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

@Entity(name = "OblevikLock")
public class OblevikLock extends BaseEntity {

  /**
   * Id comes from the SEQ_OBLEVIK_LOCK database sequence and is assigned on insert.
   */
  @Id
  @SequenceGenerator(name = "oblevik_lock_id_generator", sequenceName = "SEQ_OBLEVIK_LOCK")
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "oblevik_lock_id_generator")
  private int id;

  @Column(name = "acquire_lock_date")
  private LocalDateTime acquireLockDate;

  @Column(name = "description")
  private String description;

  @Column(name = "server_id")
  private String serverId;

  private String username;

  @Enumerated(EnumType.STRING)
  private OblevikLockType type;

  /**
   * JPA calls this only before an insert, so a description changed later and merged is not
   * shortened here. StringUtils.abbreviate keeps null as null and ends a cut value with "...",
   * e.g. 300 characters become the first 252 plus the ellipsis, 255 in all.
   */
  @PrePersist
  private void beforeSave() {
    this.description = StringUtils.abbreviate(this.description, 255);
    this.serverId = StringUtils.abbreviate(this.serverId, 255);
  }

  @Override
  public int getId() {
    return id;
  }

  public LocalDateTime getAcquireLockDate() {
    return acquireLockDate;
  }

  public String getDescription() {
    return description;
  }

  public String getServerId() {
    return serverId;
  }

  public String getUsername() {
    return username;
  }

  public OblevikLockType getType() {
    return type;
  }

  public void setAcquireLockDate(LocalDateTime acquireLockDate) {
    this.acquireLockDate = acquireLockDate;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setServerId(String serverId) {
    this.serverId = serverId;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setType(OblevikLockType type) {
    this.type = type;
  }
}
