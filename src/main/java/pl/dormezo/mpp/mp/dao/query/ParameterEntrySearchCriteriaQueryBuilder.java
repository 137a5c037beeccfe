package pl.dormezo.mpp.mp.dao.query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.dao.util.binder.Binder;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;

/**
 * Turns entry search criteria into " and ..." conditions on the level columns. Level id k is
 * column level(k+1); when a parameter has more than 8 levels, ids from 7 up are matched together
 * against the joined values in level8. A precise search compares values for equality and matches
 * an empty value with an empty cell; otherwise values match as substrings and empty ones are skipped.
 */
@Component
public class ParameterEntrySearchCriteriaQueryBuilder extends AbstractMatrixQueryHelper {

    private static final int LAST_NORMAL_LEVEL_ID = 7;
    private static final int LEVEL_COLUMNS = 8;

    public String applyFilter(ParameterEntrySearchCriteria criteria, String tableAlias, Binder binder) {
        boolean likeSearch = !criteria.isPreciseSearch();
        boolean varargs = criteria.getParameterLevelsCount() > LEVEL_COLUMNS;
        boolean varargFilter = false;
        StringBuilder sb = new StringBuilder();
        for (Integer levelId : criteria.getLevelsIds()) {
            if (varargs && levelId >= LAST_NORMAL_LEVEL_ID) {
                varargFilter = true;
                continue;
            }
            String value = criteria.getKeyValue(levelId);
            if (StringUtils.isNotEmpty(value)) {
                sb.append(resolveLevel(value, levelId + 1, tableAlias, binder, likeSearch));
            } else if (!likeSearch) {
                sb.append(buildLevelConditionEqual(levelId + 1, tableAlias, binder != null, true));
            }
        }
        if (varargFilter) {
            setVarargBinding(criteria.getVarargLevelValue(), binder);
            sb.append(buildLevelConditionLike(LEVEL_COLUMNS, tableAlias, true));
        }
        return sb.toString();
    }
}
