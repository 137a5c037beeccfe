/*
 * Builds SQL fragments comparing upper-cased levelN columns with upper-cased parameters, using
 * like or =, and optionally registers the values on a Binder. resolveLevel binds first, then picks
 * the like or equal builder; both share the column and argument builders. With a Binder the
 * argument is a named placeholder matching the binding key, otherwise a positional ?.
 */
package pl.dormezo.mpp.mp.dao.query;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.dao.util.binder.Binder;

abstract class AbstractMatrixQueryHelper {

    /**
     * Example: value "ab", index 3, alias "m", like search with a binder binds level3 and returns
     * " and upper(m.level3) like upper(:level3)".
     */
    String resolveLevel(String levelValue, int index, String tableAlias, Binder binder, boolean likeSearch) {
        boolean withBinder = binder != null;
        if (withBinder) {
            setBinding(levelValue, index, binder, likeSearch);
        }
        return likeSearch
                ? buildLevelConditionLike(index, tableAlias, withBinder)
                : buildLevelConditionEqual(index, tableAlias, withBinder);
    }

    String buildLevelConditionLike(int levelNo, String tableAlias, boolean withBinder) {
        return buildLevelConditionLike(levelNo, tableAlias, withBinder, false);
    }

    /**
     * When nullValue is true the comparison becomes is null, so withBinder is then ignored and no
     * placeholder appears.
     */
    String buildLevelConditionLike(int levelNo, String tableAlias, boolean withBinder, boolean nullValue) {
        StringBuilder sb = new StringBuilder();
        sb.append(" and ").append(buildLevelColumnPart(levelNo, tableAlias));
        if (nullValue) {
            sb.append(isNullStatement());
        } else {
            sb.append(" like ").append(buildLevelColumnArgumentPart(levelNo, withBinder));
        }
        return sb.toString();
    }

    private String buildLevelConditionEqual(int levelNo, String tableAlias, boolean withBinder) {
        return buildLevelConditionEqual(levelNo, tableAlias, withBinder, false);
    }

    String buildLevelConditionEqual(int levelNo, String tableAlias, boolean withBinder, boolean nullValue) {
        StringBuilder sb = new StringBuilder();
        sb.append(" and ").append(buildLevelColumnPart(levelNo, tableAlias));
        if (nullValue) {
            sb.append(isNullStatement());
        } else {
            sb.append(" = ").append(buildLevelColumnArgumentPart(levelNo, withBinder));
        }
        return sb.toString();
    }

    /**
     * An empty or null alias leaves the column unqualified, as in upper(level2).
     */
    private String buildLevelColumnPart(int levelNo, String tableAlias) {
        StringBuilder sb = new StringBuilder();
        sb.append("upper(");
        if (!StringUtils.isEmpty(tableAlias)) {
            sb.append(tableAlias).append('.');
        }
        sb.append("level").append(levelNo).append(')');
        return sb.toString();
    }

    String buildLevelColumnArgumentPart(int levelNo, boolean withBinder) {
        StringBuilder sb = new StringBuilder();
        sb.append("upper(");
        if (withBinder) {
            // Level 8 uses the :vararg name, matching the key set by setVarargBinding.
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

    private String isNullStatement() {
        return " is null";
    }

    /**
     * Keys are "level" + index, the same names buildLevelColumnArgumentPart writes after the
     * colon, so index must match the levelNo used there.
     */
    void setBinding(String levelValue, int index, Binder binder, boolean likeSearch) {
        if (likeSearch) {
            binder.setLike("level" + index, levelValue);
        } else {
            binder.set("level" + index, levelValue);
        }
    }

    void setVarargBinding(String varargValues, Binder binder) {
        binder.set("vararg", varargValues);
    }


}
