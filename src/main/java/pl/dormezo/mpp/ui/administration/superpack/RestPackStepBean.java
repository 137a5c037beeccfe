/*
 * Builds a pack step bean for the REST export path and turns the filter text of a parsed pack step
 * into the export filter that step runs with. initStep first lets the superclass set up the step,
 * then picks a handler from setProfileImmutableMap by the inherited name. Steps with no entry
 * leave exportFilterComponent untouched. Profile steps store a plain string cut from the text
 * after '='. Function and parameter steps deserialize the text with the FilterSerializator and
 * copy its included and excluded sets into a FunctionFilter or ParamFilter.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.google.common.collect.ImmutableMap;

import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.dao.filter.AbstractFilter;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.superpack.BasicPackStepBean;
import pl.dormezo.mpp.superpack.PackSteps;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;

public class RestPackStepBean extends BasicPackStepBean {

    private static final char EQUALS_CHAR = '=';

    private static final String FIRST_BRACKET_CHAR = "{";

    private static final String LAST_BRACKET_CHAR = "}";

    /**
     * Keyed by PackSteps names. Each value casts the step to its own MppPack type, so a step whose
     * name and class disagree fails with ClassCastException. Guava's build() rejects duplicate
     * keys, so the step names must be distinct. The map is an instance field because the method
     * references are bound to this bean.
     */
    private final Map<String, Consumer<FilterValueHolder>> setProfileImmutableMap = new ImmutableMap.Builder()
        .put(PackSteps.LOAD_DOMAIN.getName(), (Consumer<FilterValueHolder>) this::setLoadDomainFilter)
        .put(PackSteps.LOAD_SANDBOX.getName(), (Consumer<FilterValueHolder>) this::setLoadSandboxFilter)
        .put(PackSteps.LOAD_FUNCTIONS.getName(), (Consumer<FilterValueHolder>) this::setLoadFunctionsFilter)
        .put(PackSteps.DELETE_FUNCTIONS.getName(), (Consumer<FilterValueHolder>) this::setDeleteFunctionsFilter)
        .put(PackSteps.LOAD_PARAMS.getName(), (Consumer<FilterValueHolder>) this::setLoadParamsFilter)
        .put(PackSteps.DELETE_PARAMS.getName(), (Consumer<FilterValueHolder>) this::setDeleteParamsFilter)
        .put(PackSteps.MULTILOAD_DOMAIN.getName(), (Consumer<FilterValueHolder>) this::setMultiLoadDomainFilter)
        .put(PackSteps.MULTILOAD_FUNCTIONS.getName(), (Consumer<FilterValueHolder>) this::setMultiLoadFunctionsFilter)
        .put(PackSteps.MULTILOAD_PARAMS.getName(), (Consumer<FilterValueHolder>) this::setMultiLoadParamsFilter)
        .build();

    public RestPackStepBean(Object packStep) {
        super(packStep);
    }

    /**
     * The superclass call runs first. initFilterValue then reads the inherited name to pick the
     * filter handler, passing the serializator along for function and parameter steps.
     */
    public void initStep(Object step, FilterSerializator serializator) {
        super.initStep(step);
        initFilterValue(step, serializator);
    }

    /**
     * A null step, or a name with no handler in the map, leaves exportFilterComponent as it was.
     */
    private void initFilterValue(Object step, FilterSerializator filterSerializator) {
        if (step == null) {
            return;
        }
        Consumer<FilterValueHolder> objectConsumer = setProfileImmutableMap.get(name);
        if (objectConsumer != null) {
            // The holder packs step and serializator together so every handler fits the
            // one-argument Consumer type.
            FilterValueHolder filterValueHolder = new FilterValueHolder(step, filterSerializator);
            objectConsumer.accept(filterValueHolder);
        }
    }

    private void setLoadDomainFilter(FilterValueHolder filterValueHolder) {
        String filter = ((MppPack.LoadDomain) filterValueHolder.getStep()).getFilter();
        setProfile(filter);
    }

    private void setLoadSandboxFilter(FilterValueHolder filterValueHolder) {
        String filter = ((MppPack.LoadSandbox) filterValueHolder.getStep()).getFilter();
        setProfile(filter);
    }

    /**
     * Keeps the text after the first '=' and drops the last character. For "{profile=abc}" the '='
     * is at 8, so substring(9, 12) gives "abc". With no '=' the start is 0, so "abc}" gives "abc".
     */
    private void setProfile(String filter) {
        exportFilterComponent = filter.substring(getIndexOfEqualsCHar(filter), filter.length() - 1);
    }

    /**
     * Returns the position just past the first '='. When there is none, indexOf gives -1, the
     * result is 0 and the string is kept from its start.
     */
    private int getIndexOfEqualsCHar(String filter) {
        return filter.indexOf(EQUALS_CHAR) + 1;
    }

    private void setLoadFunctionsFilter(FilterValueHolder filterValueHolder) {
        String filter = ((MppPack.LoadFunctions) filterValueHolder.getStep()).getFilter();
        setFunctionFilter(filterValueHolder.getFilterSerializator(), filter);
    }

    private void setDeleteFunctionsFilter(FilterValueHolder filterValueHolder) {
        String filter = ((MppPack.DeleteFunctions) filterValueHolder.getStep()).getFilter();
        setFunctionFilter(filterValueHolder.getFilterSerializator(), filter);
    }

    private void setLoadParamsFilter(FilterValueHolder filterValueHolder) {
        String filter = ((MppPack.LoadParams) filterValueHolder.getStep()).getFilter();
        setParamFilter(filterValueHolder.getFilterSerializator(), filter);
    }

    private void setDeleteParamsFilter(FilterValueHolder filterValueHolder) {
        String filter = ((MppPack.DeleteParams) filterValueHolder.getStep()).getFilter();
        setParamFilter(filterValueHolder.getFilterSerializator(), filter);
    }

    /**
     * For "x{profile=abc}y" the brackets are stripped to "profile=abc", then the text after '=' is
     * "abc". No trailing character is dropped, unlike setProfile. A filter that is missing or lacks
     * '{' or '}' leaves the filter unset.
     */
    private void setMultiLoadDomainFilter(FilterValueHolder filterValueHolder) {
        String filter = ((MppPack.MultiLoadDomain) filterValueHolder.getStep()).getFilter();
        filter = StringUtils.substringBetween(filter, FIRST_BRACKET_CHAR, LAST_BRACKET_CHAR);
        if (filter != null) {
            exportFilterComponent = filter.substring(getIndexOfEqualsCHar(filter));
        }
    }

    private void setMultiLoadFunctionsFilter(FilterValueHolder filterValueHolder) {
        // Unlike the multi-load domain step, the brackets are kept here: the text from the first
        // '{' to the last '}' goes to the serializator.
        String filter = getSubstringBetweenBrackets(((MppPack.MultiLoadFunctions) filterValueHolder.getStep()).getFilter());
        setFunctionFilter(filterValueHolder.getFilterSerializator(), filter);
    }

    /**
     * Blank or null text gives an empty FunctionFilter rather than leaving the field unset.
     * Otherwise the many-functions part of deserializeFun supplies the parameter name and the
     * shared include and exclude sets.
     */
    private void setFunctionFilter(FilterSerializator filterSerializator, String stringFilter) {
        if (StringUtils.isNotBlank(stringFilter)) {
            ManyParamFunFilter multiFunc = filterSerializator.deserializeFun(stringFilter).getManyFunctions();
            FunctionFilter filter = new FunctionFilter(multiFunc.getParameterName());
            setCommonData(filter, multiFunc);
            exportFilterComponent = filter;
        } else {
            exportFilterComponent = new FunctionFilter();
        }
    }

    private void setMultiLoadParamsFilter(FilterValueHolder filterValueHolder) {
        String filter = getSubstringBetweenBrackets(((MppPack.MultiLoadParams) filterValueHolder.getStep()).getFilter());
        setParamFilter(filterValueHolder.getFilterSerializator(), filter);
    }

    /**
     * Follows the same pattern as setFunctionFilter. It also copies the included and excluded
     * level codes, which only ParamFilter carries, each into a new HashSet. Blank or null text
     * yields an empty ParamFilter.
     */
    private void setParamFilter(FilterSerializator filterSerializator, String stringFilter) {
        if (StringUtils.isNotBlank(stringFilter)) {
            ManyParamFunFilter multiFunc = filterSerializator.deserializeParam(stringFilter).getManyParameters();
            ParamFilter filter = new ParamFilter(multiFunc.getParameterName());
            setCommonData(filter, multiFunc);
            filter.setMinusLevelCodes(new HashSet<>(multiFunc.getExcludedLevels()));
            filter.setPlusLevelCodes(new HashSet<>(multiFunc.getIncludedLevels()));
            exportFilterComponent = filter;
        } else {
            exportFilterComponent = new ParamFilter();
        }
    }

    /**
     * Each set is copied into a new HashSet, so the filter never shares a set instance with
     * multiFunc.
     */
    private void setCommonData(AbstractFilter filter, ManyParamFunFilter multiFunc) {
        filter.setPlusCodes(new HashSet<>(multiFunc.getIncludedCodes()));
        filter.setMinusTags(new HashSet<>(multiFunc.getExcludedCategories()));
        filter.sePlusTags(new HashSet<>(multiFunc.getIncludedCategories()));
        filter.setMinusUserNames(new HashSet<>(multiFunc.getExcludedOperators()));
        filter.setPlusUserNames(new HashSet<>(multiFunc.getIncludedOperators()));
        filter.setMinusRegionVersions(new HashSet<>(multiFunc.getExcludedRegVersions()));
        filter.setPlusRegionVersions(new HashSet<>(multiFunc.getIncludedRegVersions()));
    }

    /**
     * Returns the text from the first '{' through the last '}', brackets included. For "x{a{b}c}y"
     * start is 1 and end is 7, so substring(1, 8) is "{a{b}c}". Blank text or a missing bracket
     * returns null, which the callers turn into an empty filter.
     */
    private String getSubstringBetweenBrackets(String text) {
        if(StringUtils.isNotBlank(text)) {
            int start = text.indexOf(FIRST_BRACKET_CHAR);
            if(start != -1) {
                int end = text.lastIndexOf(LAST_BRACKET_CHAR);
                if(end != -1){
                    return text.substring(start, end + 1 > text.length() ? end : end + 1);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    @Data
    @AllArgsConstructor
    private static final class FilterValueHolder {

        private final Object step;

        private final FilterSerializator filterSerializator;
    }
}
