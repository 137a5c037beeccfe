package pl.dormezo.mpp.mp.api.dto.sxtd;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import io.oblevik.persistence.sandbox.SandboxAttrGmoPersistence;

/**
 *  Class is representing Sandbox Attribute
 *
 */
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
public class SandboxAttributeDto extends AbstractModelElementDto implements Serializable {

	private static final long serialVersionUID = -7768556717165822526L;

	private Integer containingTypeId;
	private SandboxDataTypeDto dataType;
	private boolean multivalue = false;
	private SandboxAttrGmoPersistence gmoPersistence;
	private String gmoColumnName;

	public SandboxAttributeDto() {
		super();
	}

	public SandboxAttributeDto(Integer id, Date createdDate, Date modifiedDate) {
		super(id, createdDate, modifiedDate);
	}

	/**
	 * Null is stored as NO. A sandbox-defined data type or a multivalue attribute turns any non-NO
	 * value into YES, and a TordeTra-defined type then turns YES into GENERIC.
	 */
	public void setGmoPersistence(SandboxAttrGmoPersistence gmo) {
		this.gmoPersistence = gmo != null ? gmo : SandboxAttrGmoPersistence.NO;
		// Reads dataType and multivalue as they are now, so set those first or the stored value
		// can be out of date.
		if (((this.dataType != null && this.dataType.isDefinedBySandbox()) || isMultivalue())
				&& this.gmoPersistence != SandboxAttrGmoPersistence.NO) {
			this.gmoPersistence = SandboxAttrGmoPersistence.YES;
		}

		// no sandbox defined types in generic tables
		if (this.dataType != null && this.dataType.isDefinedByTordeTra() && this.gmoPersistence == SandboxAttrGmoPersistence.YES) {
			this.gmoPersistence = SandboxAttrGmoPersistence.GENERIC;
		}
	}

	public boolean isSimpleType() {
		return getDataType() == null || getDataType().isDefinedByTordeTra();
	}

	/**
	 * Blank input, empty or whitespace-only, is stored as null.
	 */
	public void setGmoColumnName(String gmoColumnName) {
		if (StringUtils.isBlank(gmoColumnName)) {
			this.gmoColumnName = null;
		} else {
			this.gmoColumnName = gmoColumnName;
		}
	}
}
