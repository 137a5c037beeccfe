/*
 * Turns a collection of UI property filters into a ParamFilter or FunctionFilter. It tests every
 * filter against each known property key and gathers matches in a private FilterValue holder.
 * Set-valued criteria (categories, region versions, operators, levels, codes) accumulate across
 * filters. Scalar ones (code, dates, type, body) are overwritten, so the last matching filter in
 * iteration order wins. A text filter may hold several space-separated tokens, sorted into
 * included and excluded sets by a leading minus.
 */
package pl.dormezo.mpp.ui.administration.superpack.filter;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import io.oblevik.runtime.engine.util.EngineUtil;

import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.NegationPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.filter.property.StringPropertyFilter;

/**
 * Provides helper method to build additional filters.
 *
 */
public class ParamFunctionFilterBuilder {

    /**
     * Always throws, so no instance can exist; every method is static.
     */
    private ParamFunctionFilterBuilder() {
        throw new UnsupportedOperationException();
    }

    public static ParamFilter buildParamFilter(Collection<PropertyFilterable<?>> filters) {
        final FilterValue values = new FilterValue();

        // An empty collection yields a ParamFilter with a null code, null dates and empty sets.
        // One filter can feed several keys if appliesTo accepts more than one of them.
        filters.forEach(propertyFilter -> {

            checkCode("code", propertyFilter, values);
            checkPlusMinus("inputLevels", propertyFilter, values.plusLevelCodes, values.minusLevelCodes);
            checkPlusMinus("categories", propertyFilter, values.plusCategories, values.minusCategories);
            checkPlusMinus("regionString", propertyFilter, values.plusRegVersions, values.minusRegVersions);
            checkPlusMinus("operator", propertyFilter, values.plusOperators, values.minusOperators);

            checkDate("updateDateFrom", propertyFilter, values, true);
            checkDate("updateDateTo", propertyFilter, values, false);

            checkMultiCodes("codesList", propertyFilter, values);
        });

        final ParamFilter filter = new ParamFilter(values.code);
        filter.setPlusLevelCodes(values.plusLevelCodes);
        filter.setMinusLevelCodes(values.minusLevelCodes);
        filter.sePlusTags(values.plusCategories);
        filter.setMinusTags(values.minusCategories);
        filter.setPlusRegionVersions(values.plusRegVersions);
        filter.setMinusRegionVersions(values.minusRegVersions);
        filter.setLastUpdateFrom(values.updateFrom);
        filter.setLastUpdateTo(values.updateTo);
        filter.setPlusUserNames(values.plusOperators);
        filter.setMinusUserNames(values.minusOperators);
        filter.setPlusCodes(values.plusCodes);
        return filter;
    }

    public static FunctionFilter buildFunctionFilter(Collection<PropertyFilterable<?>> filters) {
        final FilterValue values = new FilterValue();

        filters.forEach(propertyFilter -> {

            // Here the "name" key, not "code", supplies the code passed to the FunctionFilter
            // constructor.
            checkCode("name", propertyFilter, values);
            checkPlusMinus("categories", propertyFilter, values.plusCategories, values.minusCategories);
            checkPlusMinus("regionString", propertyFilter, values.plusRegVersions, values.minusRegVersions);
            checkPlusMinus("operator", propertyFilter, values.plusOperators, values.minusOperators);

            checkDate("updateDateFrom", propertyFilter, values, true);
            checkDate("updateDateTo", propertyFilter, values, false);

            // Type is taken only from an Equal filter and cast to String, so a non-String value
            // fails with ClassCastException.
            if (propertyFilter.appliesTo("type") && propertyFilter instanceof EqualPropertyFilter) {
                values.type = (String) ((EqualPropertyFilter) propertyFilter).getValue();
            }

            // Free text under "info" becomes the body fragment criterion.
            if (propertyFilter.appliesTo("info") && propertyFilter instanceof StringPropertyFilter) {
                values.body = ((StringPropertyFilter) propertyFilter).getValue();
            }

            checkMultiCodes("functionCodes", propertyFilter, values);
        });

        final FunctionFilter filter = new FunctionFilter(values.code);
        filter.withType(values.type);
        filter.sePlusTags(values.plusCategories);
        filter.setMinusTags(values.minusCategories);
        filter.setPlusRegionVersions(values.plusRegVersions);
        filter.setMinusRegionVersions(values.minusRegVersions);
        filter.setLastUpdateFrom(values.updateFrom);
        filter.setLastUpdateTo(values.updateTo);
        filter.setPlusUserNames(values.plusOperators);
        filter.setMinusUserNames(values.minusOperators);
        filter.setPlusCodes(values.plusCodes);
        filter.withBodyFragments(values.body);
        return filter;
    }

    private static void checkMultiCodes(String property, PropertyFilterable<?> f, FilterValue values) {
        if (f.appliesTo(property) && f instanceof EqualPropertyFilter) {
            // Every value is added; repeats from several filters collapse into one entry in the
            // HashSet.
            values.plusCodes.addAll((Collection<? extends String>) f.<String>getValues());
        }
    }

    private static void checkDate(String property, PropertyFilterable<?> f, FilterValue values, boolean from) {
        if (f.appliesTo(property) && f instanceof EqualPropertyFilter) {

            final Date filterValue;

            // A LocalDate becomes midnight at the start of that day in the JVM default time zone,
            // so the instant depends on the server's zone, and both bounds use the start of the
            // day. Any other value must already be a java.util.Date, or the cast throws.
            if (f.getValue() instanceof LocalDate) {
                filterValue = Date.from(((LocalDate) f.getValue()).atStartOfDay(ZoneId.systemDefault()).toInstant());
            } else {
                filterValue = (Date) f.getValue();
            }

            // The flag picks the bound; a later matching filter replaces an earlier date.
            if (from) {
                values.updateFrom = filterValue;
            } else {
                values.updateTo = filterValue;
            }
        }
    }

    private static void checkPlusMinus(String property, PropertyFilterable<?> f, Set<String> plus, Set<String> minus) {
        if (f.appliesTo(property)) {
            // StringPropertyFilter is excluded here so its raw text is never added as one entry;
            // it is tokenized below instead.
            if (f instanceof EqualPropertyFilter && !(f instanceof StringPropertyFilter)) {
                plus.add(f.getValue().toString());
            } else if (f instanceof NegationPropertyFilter) {
                minus.add(f.getValue().toString());
            }

            // A String filter (an Equal filter too) is not taken whole: its text is parsed into
            // both sets.
            if (f instanceof StringPropertyFilter) {
                processInlineList((StringPropertyFilter) f, minus, plus);
            }
        }
    }

    /**
     * Properties could be passed as combination of inclusion and exclusion with using ' ' as delimiter.
     * Positive values will be added to 'plus' set and negative to 'minus'.
     * Minus sign is checked and removed.
     */
    private static void processInlineList(StringPropertyFilter filter, Set<String> minus, Set<String> plus) {
        // The minus set comes before the plus set in this signature, reversed from checkPlusMinus,
        // so callers must keep the argument order.
        final String[] tokens = EngineUtil.split(filter.getValue(), ' ');

        for (String token : tokens) {
            // Blank tokens, as from doubled spaces, are skipped before trimming.
            if (StringUtils.isNotBlank(token)) {
                token = token.trim();
                // Example: "a -b -" gives plus {a, -} and minus {b}; a lone "-" stays a plus token
                // because the length check needs a character after the sign.
                if (token.startsWith("-") && token.length() > 1) {
                    minus.add(token.substring(1));
                } else {
                    plus.add(token);
                }
            }
        }
    }

    private static void checkCode(String property, PropertyFilterable<?> f, FilterValue values) {
        if (f.appliesTo(property)) {
            if (f instanceof EqualPropertyFilter) {
                values.code = f.getValue().toString();
            }
            // The String check comes second, so a filter that passes both checks ends with its own
            // text value rather than the toString result.
            if (f instanceof StringPropertyFilter) {
                values.code = ((StringPropertyFilter) f).getValue();
            }
        }
    }

    /**
     * Mutable accumulator created fresh for each build call. The sets start empty and non-null;
     * code, dates, type and body stay null unless a matching filter sets them.
     */
    private static final class FilterValue {
        String code = null;

        Set<String> plusCategories = new HashSet<>();
        Set<String> minusCategories = new HashSet<>();

        Set<String> plusRegVersions = new HashSet<>();
        Set<String> minusRegVersions = new HashSet<>();

        Set<String> plusOperators = new HashSet<>();
        Set<String> minusOperators = new HashSet<>();

        Set<String> plusCodes = new HashSet<>();

        Date updateFrom = null;
        Date updateTo = null;

        /**
         * Only buildParamFilter fills the level sets, and only buildFunctionFilter fills type and
         * body.
         */
        Set<String> plusLevelCodes = new HashSet<>();
        Set<String> minusLevelCodes = new HashSet<>();
        String type = null;
        String body = null;
    }
}
