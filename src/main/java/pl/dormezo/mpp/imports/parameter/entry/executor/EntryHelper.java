/*
 * Static helpers the row handler uses to size incoming rows to the level count and to trim cell
 * values; the class cannot be instantiated, and its constructor throws if called.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import org.apache.commons.lang3.StringUtils;

final class EntryHelper {

	private EntryHelper() {
		throw new UnsupportedOperationException();
	}

	/**
	 * For a row longer than expected, returns the position just past its last non-empty cell, but
	 * never less than the expected count. With an expected count of 2, [a,b,"",x,""] gives 4 and
	 * [a,b,"",""] gives 2; a row that is not longer returns its own length.
	 */
	static int rightTrimLength(String[] row, int expectedColCount) {
		if (row.length > expectedColCount) {
			for (int i = row.length - 1; i >= expectedColCount; i--) {
				if (! StringUtils.isEmpty(row[i])) {
					return i + 1;
				}
			}
			return expectedColCount;
		}
		return row.length;
	}

	/**
	 * Trims the array in place and returns the same array; null cells are left as they are.
	 */
	static String[] trimEntryValues(String[] entryValues) {
		for (int i = 0; i < entryValues.length; i++) {
			if(entryValues[i] != null)
				entryValues[i] = entryValues[i].trim();
		}
		return entryValues;
	}
}
