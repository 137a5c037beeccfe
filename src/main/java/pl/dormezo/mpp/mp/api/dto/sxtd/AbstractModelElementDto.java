package pl.dormezo.mpp.mp.api.dto.sxtd;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Common part of the context (sandbox) model dtos; NEW_ID marks an element not yet stored.
 */
@Getter
@Setter
@EqualsAndHashCode
public abstract class AbstractModelElementDto implements Serializable, Comparable<AbstractModelElementDto> {

    public static final Integer NEW_ID = -1;

    private Integer id;
    private String name;
    private String description;
    private Date createdDate;
    private Date modifiedDate;

    protected AbstractModelElementDto() {
    }

    protected AbstractModelElementDto(Integer id, Date createdDate, Date modifiedDate) {
        this.id = id;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
    }

    public boolean isNew() {
        return id == null || NEW_ID.equals(id);
    }

    /** Orders by name, null names first. */
    @Override
    public int compareTo(AbstractModelElementDto o) {
        return StringUtils.compare(name, o.getName());
    }

    public String getDescriptionNullSafe() {
        return StringUtils.defaultString(description);
    }

    /** A blank name is kept as null: the values go to the default GMO table. */
    protected String setGmoTableNameByColumnName(String gmoName) {
        return StringUtils.isBlank(gmoName) ? null : gmoName.trim();
    }

    protected String getGmoTableNullSafe(String gmoName) {
        return StringUtils.defaultString(gmoName);
    }
}
