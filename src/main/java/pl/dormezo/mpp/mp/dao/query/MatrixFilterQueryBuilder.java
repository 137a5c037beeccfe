/*
 * Turns a MatrixFilter into a chain of " and ..." conditions for appending to an existing where
 * clause, returning an empty string when neither part applies. Non-blank normal filter entries
 * become per-level conditions, and the joined vararg values become one like condition placed after
 * them. A JpaBinder, when given, receives each value under the name its placeholder uses.
 */
package pl.dormezo.mpp.mp.dao.query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.util.binder.JpaBinder;

@Component
public class MatrixFilterQueryBuilder extends AbstractMatrixQueryHelper {

    public String applyFilter(MatrixFilter filter, String tableAlias, JpaBinder binder, boolean likeSearch) {
        StringBuilder sb = new StringBuilder();
        if (filter.hasNormalFilters()) {
            sb.append(resolveNormalFilter(filter.getNormalFilters(), tableAlias, binder, likeSearch));
        }
        if (!filter.isAllVarargBlank()) {
            sb.append(resolveVarargFilter(filter.getVarargsFilterJoinedValues(), tableAlias, binder));
        }
        return sb.toString();
    }

    private String resolveNormalFilter(String[] normalFilter, String tableAlias, JpaBinder binder, boolean likeSearch) {
        StringBuilder sb = new StringBuilder();
        // Array position k maps to level k + 1, and blank entries are skipped without shifting the
        // numbering, so ["", "x"] yields only a level2 condition.
        for (int k = 0; k < normalFilter.length; k++) {
            String levelValue = normalFilter[k];
            if (StringUtils.isNotBlank(levelValue)) {
                sb.append(resolveLevel(levelValue, k + 1, tableAlias, binder, likeSearch));
            }
        }
        return sb.toString();
    }

    private String resolveVarargFilter(String joinedVarargsFilter, String tableAlias, JpaBinder binder) {
        boolean withBinder = binder != null;
        if (withBinder) {
            binder.setLike("vararg", joinedVarargsFilter);
        }
        // This is always a like condition on level 8, whatever likeSearch was passed to
        // applyFilter.
        return buildLevelConditionLike(8, tableAlias, withBinder);
    }

    @Override
    String buildLevelColumnArgumentPart(int levelNo, boolean withBinder) {
        StringBuilder sb = new StringBuilder();
        sb.append("upper(");
        if (withBinder) {
            if (levelNo == 8) {
                sb.append(":vararg");
            } else {
                sb.append(":level").append(levelNo);
            }
        } else {
            sb.append("?");
        }
        sb.append(')');
        return sb.toString();
    }

}
