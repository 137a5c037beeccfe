/*
 * Builds a copy of search criteria that leaves out external levels. A level is dropped when the
 * parameter marks it external or its key value starts with "@". The copy keeps the pid, the level
 * count and both flags of the original.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.search;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public class ParameterEntrySearchCriteriaFilter {

	private ParameterDto parameter;

	public ParameterEntrySearchCriteriaFilter(ParameterDto parameter) {
		this.parameter = parameter;
	}

	public ParameterEntrySearchCriteria filterExternalValues(ParameterEntrySearchCriteria searchCriteria) {
		Map<Integer, String> filteredLevelMapping = new HashMap<>();
		for (Integer levelId : searchCriteria.getLevelsIds()) {
			// A level is kept only if both checks pass. For example, a value "@12" is dropped even
			// on a level the parameter does not mark external.
			if (!parameter.isExternalLevel(levelId) && !isExternalId(searchCriteria.getKeyValue(levelId))) {
				filteredLevelMapping.put(levelId, searchCriteria.getKeyValue(levelId));
			}
		}
		return new ParameterEntrySearchCriteria(filteredLevelMapping, searchCriteria.getPid(),
				searchCriteria.getParameterLevelsCount(), searchCriteria.isPreciseSearch(),
				searchCriteria.isResolveExternalStorageValues());
	}

	/**
	 * StringUtils.startsWith returns false for null, so a level with a null value is kept.
	 */
	private boolean isExternalId(String value) {
		return StringUtils.startsWith(value, "@");
	}
}
