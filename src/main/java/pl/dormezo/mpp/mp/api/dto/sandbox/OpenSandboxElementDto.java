package pl.dormezo.mpp.mp.api.dto.sandbox;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * DTO describing a sandbox element to open: a type, optionally with one of its attributes.
 */
@Getter
@EqualsAndHashCode(callSuper = false)
@ToString
public class OpenSandboxElementDto {

	private final int sandboxTypeId;				//	Sandbox-owned type
	private Integer sandboxAttributeId;				// 	Sandbox-owned attribute (null when only the type is opened)

	/**
	 * Create DTO for sandbox-owned type
	 * 
	 * @param typeId	sandboxOwned type id
	 */
	public OpenSandboxElementDto(int typeId) {
		this.sandboxTypeId = typeId;
	}

	/**
	 * Create DTO for sandbox-owned Attribute
	 * 
	 * @param typeId 		sandboxOwned type id
	 * @param attributeId	sandboxOwned attribute id
	 */
	public OpenSandboxElementDto(int typeId, Integer attributeId) {
		this.sandboxTypeId = typeId;
		this.sandboxAttributeId = attributeId;
	}

	/**
	 * True only when an attribute id was given; the one-argument constructor always leaves it
	 * null, so the DTO then opens just the type.
	 */
	public boolean isOpenSandboxAttributeAction() {
		return this.sandboxAttributeId != null;
	}
}
