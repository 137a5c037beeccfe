/*
 * Carries one attribute of a context type: the id of its containing type, its data type, a
 * multivalue flag, and how and where it is persisted to GMO storage. The persistence mode is
 * derived only inside setGmoPersistence, which reads dataType and multivalue, so set those first.
 * Changing them afterwards leaves the stored mode as it was.
 */
package pl.dormezo.mpp.mp.api.dto.sxtd;

import io.oblevik.persistence.sandbox.SandboxAttrGmoPersistence;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Atrybut typu kontekstowego.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class ContextAttributeDto extends AbstractModelElementDto implements Serializable {

    private static final long serialVersionUID = -7768556717165822526L;

    private Integer containingTypeId;

    private ContextDataTypeDto dataType;

    private boolean multivalue = false;

    private SandboxAttrGmoPersistence gmoPersistence;

    private String gmoColumnName;

    public ContextAttributeDto() {
    }

    public ContextAttributeDto(final Integer id, final Date createdDate, final Date modifiedDate) {
        super(id, createdDate, modifiedDate);
    }

    /**
     * Null becomes NO, then setEntityType and setSimpleType run in that order. For example, a
     * multivalue attribute with a TordeTra type given GENERIC is raised to YES and then lowered
     * back to GENERIC, while NO stays NO.
     */
    public void setGmoPersistence(final SandboxAttrGmoPersistence gmo) {
        this.gmoPersistence = gmo != null ? gmo : SandboxAttrGmoPersistence.NO;
        setEntityType();
        setSimpleType();
    }

    private void setEntityType() {
        if ((dataType != null && dataType.isDefinedBySandbox() || isMultivalue())
                && this.gmoPersistence != SandboxAttrGmoPersistence.NO) {
            this.gmoPersistence = SandboxAttrGmoPersistence.YES;
        }
    }

    private void setSimpleType() {
        if (dataType != null && dataType.isDefinedByTordeTra()
                && this.gmoPersistence == SandboxAttrGmoPersistence.YES) {
            this.gmoPersistence = SandboxAttrGmoPersistence.GENERIC;
        }
    }

    /**
     * A missing data type counts as simple.
     */
    public boolean isSimpleType() {
        return getDataType() == null || getDataType().isDefinedByTordeTra();
    }

    public void setGmoColumnName(String gmoColumnName) {
        this.gmoColumnName = setGmoTableNameByColumnName(gmoColumnName);
    }

    public String getGmoColumnNameNullSafe() {
        return getGmoTableNullSafe(gmoColumnName);
    }
}
