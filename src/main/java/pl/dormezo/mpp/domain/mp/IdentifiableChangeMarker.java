/*
 * Mapped superclass whose JPA lifecycle callbacks fill the audit fields with the current time and
 * the user name from LoginHelper, once before insert and again before each update.
 */
package pl.dormezo.mpp.domain.mp;

import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;
import pl.dormezo.hyperon.common.utils.LoginHelper;

/**
 * Who created and who last modified the row, and when.
 */
@MappedSuperclass
@Getter
@Setter
public abstract class IdentifiableChangeMarker extends BaseEntity {

    private Date createdDate;
    private String createdBy;
    private Date modifiedDate;
    private String modifiedBy;

    /**
     * Runs only before insert, so modifiedDate and modifiedBy stay null until the first update.
     */
    @PrePersist
    void onCreate() {
        createdDate = new Date();
        createdBy = LoginHelper.getCurrentUserName();
    }

    /**
     * Runs when a changed existing row is flushed, not on insert; createdDate and createdBy are
     * left as they were.
     */
    @PreUpdate
    void onModify() {
        modifiedDate = new Date();
        modifiedBy = LoginHelper.getCurrentUserName();
    }
}
