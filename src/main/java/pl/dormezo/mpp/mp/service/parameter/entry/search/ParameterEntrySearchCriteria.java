/*
 * Holds the key of a parameter-entry search plus two flags: whether matching is precise and
 * whether external storage values are resolved. Level values and the pid come from the inherited
 * criteria. The flags join equality and hashing, so two criteria that differ only in a flag are
 * not equal.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.search;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.service.parameter.entry.util.criteria.AbstractParameterEntryCriteria;

/**
 * Basic criteria for parameter entries.
 */
public class ParameterEntrySearchCriteria extends AbstractParameterEntryCriteria {

	private boolean preciseSearch;
	private boolean resolveExternalStorageValues;

	public ParameterEntrySearchCriteria(Map<Integer, String> levelMapping, int pid, int parameterLevelsCount,
			boolean preciseSearch, boolean resolveExternalStorageValues) {
		super(levelMapping, pid, parameterLevelsCount);
		this.preciseSearch = preciseSearch;
		this.resolveExternalStorageValues = resolveExternalStorageValues;
	}

	public ParameterEntrySearchCriteria(String[] key, int pid, int parameterLevelsCount, boolean preciseSearch,
			boolean resolveExternalStorageValues) {
		super(key, pid, parameterLevelsCount);
		this.preciseSearch = preciseSearch;
		this.resolveExternalStorageValues = resolveExternalStorageValues;
	}

	public ParameterEntrySearchCriteria(AbstractParameterEntryCriteria otherCriteria, boolean preciseSearch,
			boolean resolveExternalStorageValues) {
		super(otherCriteria);
		this.preciseSearch = preciseSearch;
		this.resolveExternalStorageValues = resolveExternalStorageValues;
	}

	/**
	 * Collects the ids whose value is null or the empty string, in the order the holder returns
	 * them; the LinkedHashSet keeps that order and drops duplicate ids.
	 */
	public Set<Integer> getNullLevelsIds() {
		Set<Integer> nullLevelsIds = new LinkedHashSet<>();
		for (Integer levelId : matrixValuesHolder.getLevelsIds()) {
			String levelValue = matrixValuesHolder.getValue(levelId);
			if (StringUtils.isEmpty(levelValue)) {
				nullLevelsIds.add(levelId);
			}
		}
		return nullLevelsIds;
	}

	public String getVarargLevelValue() {
		// Passes the inverse of preciseSearch, so a precise search calls the holder with false and
		// a non-precise one with true.
		return matrixValuesHolder.getVarargValues(parameterLevelsCount, !preciseSearch);
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o != null && this.getClass() == o.getClass()) {
			// The inherited fields are compared first, and a mismatch there ends the check before
			// the flags are read.
			if (!super.equals(o)) {
				return false;
			}
			ParameterEntrySearchCriteria that = (ParameterEntrySearchCriteria) o;
			if (this.preciseSearch != that.preciseSearch) {
				return false;
			}
			return this.resolveExternalStorageValues == that.resolveExternalStorageValues;
		} else {
			return false;
		}
	}

	public int hashCode() {
		int result = super.hashCode();
		// Each flag folds in as 1 or 0 after multiplying by 31. For example, a base of 10 with
		// preciseSearch true and resolve false gives (31*10+1)*31+0 = 9641.
		result = 31 * result + (this.preciseSearch ? 1 : 0);
		result = 31 * result + (this.resolveExternalStorageValues ? 1 : 0);
		return result;
	}

	public boolean isPreciseSearch() {
		return preciseSearch;
	}

	public boolean isResolveExternalStorageValues() {
		return resolveExternalStorageValues;
	}
}
