/*
 * Holds one listing row: an entry id plus its level values in display column order.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import java.util.Objects;

class EntryListingDto {
	private final int entityId;
	private final String[] values;

	String getLevelValue(int index) {
		return values[index];
	}

	/**
	 * This writes into the array passed to the constructor, which getValues also returns.
	 */
	void setLevelValue(int index, String value) {
		values[index] = value;
	}

	/**
	 * Equality and the hash use entityId only, so two rows with the same id but different values
	 * are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		EntryListingDto that = (EntryListingDto) o;
		return entityId == that.entityId;
	}

	@Override
	public int hashCode() {

		return Objects.hash(entityId);
	}

	public int getEntityId() {

		return entityId;

	}

	public String[] getValues() {

		return values;

	}

	public EntryListingDto(int entityId, String[] values) {
		this.entityId = entityId;
		this.values = values;
	}
}
