/*
 * Adds creation and modification markers to the common dto fields. Both the copy constructor and
 * copy first take the id, code and name through the parent, then the four marker fields through
 * copyTimeMarker.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractTimeMarkerDto extends AbstractCommonDto {

    protected String createdBy;
    protected Date createdDate;
    protected String modifiedBy;
    protected Date modifiedDate;

    protected AbstractTimeMarkerDto(String code) {
        super(code);
    }

    protected AbstractTimeMarkerDto(AbstractTimeMarkerDto source) {
        super(source);
        copyTimeMarker(source);
    }

    /**
     * This method overloads the parent's copy rather than overriding it. A call whose argument is
     * declared as AbstractCommonDto therefore copies only the id, code and name.
     */
    public void copy(AbstractTimeMarkerDto source) {
        super.copy(source);
        copyTimeMarker(source);
    }

    /**
     * The Date objects are shared, not cloned, so changing one in place changes it in both dtos.
     */
    private void copyTimeMarker(AbstractTimeMarkerDto source) {
        this.createdBy = source.createdBy;
        this.createdDate = source.createdDate;
        this.modifiedBy = source.modifiedBy;
        this.modifiedDate = source.modifiedDate;
    }
}
