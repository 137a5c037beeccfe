/*
 * Abstract base holding a parameter level's fields, plus a class-wide counter that hands out
 * temporary ids. `copyTo` copies the descriptive fields onto another level, and `diff` gives
 * subclasses a null-safe string comparison.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Representation of {@code ParameterLevel} data.
 *
 */
@ToString
public abstract class ParameterLevelDto {

	/**
	 * This counter is shared by every instance of every subclass and is guarded by the class lock
	 * in `setNewTmpId`. It starts at 0, so the first id issued is 1.
	 */
	private static int lastId = 0;

	private int id;

	private String code;

	private String label;

	private String type;

	private String foreignKey;

	private int index;

	private int newTmpId;


	@JsonIgnore
	public int getId() {
		return id;
	}

	/**
	 * The method's own lock is on the instance, but the inner block locks the class, and that is
	 * what stops two levels from getting the same id. For example, after ids 1 and 2 have been
	 * issued, the next call sets 3.
	 */
	public synchronized void setNewTmpId() {

		synchronized (ParameterLevelDto.class) {
			newTmpId = lastId + 1;
			lastId = newTmpId;
		}
	}

	public boolean isStringLengthValidation() {
		return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(type, "string");
	}

	/**
	 * Issued ids start at 1, so 0 here means no id came from the counter unless the int setter
	 * stored 0.
	 */
	public boolean checkNewTmpIdIsNotZero() {
	  return getNewTmpId() != 0;
	}

	/**
	 * `newTmpId` is not copied, so the target keeps its own temporary id.
	 */
	protected void copyTo(ParameterLevelDto level) {

		level.setId(id);
		level.setCode(code);
		level.setLabel(label);
		level.setType(type);
		level.setForeignKey(foreignKey);
		level.setIndex(index);
	}


	protected boolean diff(String s1, String s2) {
		return ObjectUtils.notEqual(s1, s2);
	}

	public String getCode() {
		return this.code;
	}

	public String getLabel() {
		return this.label;
	}

	public String getType() {
		return this.type;
	}

	public String getForeignKey() {
		return this.foreignKey;
	}

	public int getIndex() {
		return this.index;
	}

	public int getNewTmpId() {
		return this.newTmpId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setForeignKey(String foreignKey) {
		this.foreignKey = foreignKey;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setNewTmpId(int newTmpId) {
		this.newTmpId = newTmpId;
	}
}
