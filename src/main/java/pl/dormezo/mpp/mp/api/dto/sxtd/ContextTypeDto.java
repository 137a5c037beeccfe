/*
 * Carries a context type with its GMO table name and a flag marking it as a context model. Bean
 * validation limits the table name to 50 characters. The setter stores what the inherited
 * setGmoTableNameByColumnName returns rather than the raw argument, and the null-safe getter goes
 * through the inherited getGmoTableNullSafe.
 */
package pl.dormezo.mpp.mp.api.dto.sxtd;

import javax.validation.constraints.Size;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class ContextTypeDto extends AbstractModelElementDto implements Serializable {

    private static final long serialVersionUID = 2451044126353654218L;

    @Size(max = 50)
    private String gmoTableName;

    private boolean contextModel;

    public ContextTypeDto() {
    }

    public ContextTypeDto(final Integer id, Date createdDate, Date modifiedDate) {
        super(id, createdDate, modifiedDate);
    }

    public void setGmoTableName(String gmoTableName) {
        this.gmoTableName = setGmoTableNameByColumnName(gmoTableName);
    }

    public String getGmoTableNameNullSafe() {
        return getGmoTableNullSafe(gmoTableName);
    }
}
