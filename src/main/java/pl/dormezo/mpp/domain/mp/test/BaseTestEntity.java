/*
 * Supplies test entities with a name, LOB content and modification fields, without a table of its
 * own; modified records the user and the current time together.
 */
package pl.dormezo.mpp.domain.mp.test;

import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@MappedSuperclass
@Getter
@Setter
public abstract class BaseTestEntity {

    private String name;
    @Lob
    private String content;
    private String modifiedBy;
    private Date modifiedDate;

    public void modified(String user) {
        this.modifiedBy = user;
        this.modifiedDate = new Date();
    }
}
