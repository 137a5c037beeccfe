/*
 * Holds a sandbox type's GMO table name and context-model flag alongside the shared model-element
 * fields, and stores a blank table name as null.
 */
package pl.dormezo.mpp.mp.api.dto.sxtd;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Representing Sandbox type
 */
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
public class SandboxTypeDto extends AbstractModelElementDto implements Serializable {

	private static final long serialVersionUID = 2451044126353654218L;

	@Size(max = 50)
	private String gmoTableName;
	private boolean contextModel;

	public SandboxTypeDto() {
		super();
	}

	public SandboxTypeDto(Integer id, Date createdDate, Date modifiedDate) {
		super(id, createdDate, modifiedDate);
	}

	public void setGmoTableName(String gmoTableName) {
		if (StringUtils.isBlank(gmoTableName)) {
			this.gmoTableName = null;
		} else {
			this.gmoTableName = gmoTableName;
		}
	}
}
