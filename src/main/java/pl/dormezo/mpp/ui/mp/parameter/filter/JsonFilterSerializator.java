/*
 * Implements FilterSerializator as a Spring component, and each call takes one of three routes.
 * Some calls go straight to the parameter or function filter facade. Builder calls are handed to
 * the two UI builder serializators. The other calls build a wrapper (SessionFilters, DomainFilter,
 * ParameterFilters or FunctionFilters) locally and write it with ObjectReaderWriter. The
 * property-map overload does the most local work: it reads named properties, splits
 * comma-separated include/exclude text through findExcludedIncluded, and fills one
 * ManyParamFunFilter that both of its branches finish. deserializeSession and deserializeDomain
 * use the same ObjectReaderWriter to read back the wrapper classes that the matching serialize
 * methods write.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.function.filter.FunctionFilterFacade;
import pl.dormezo.hyperon.function.filter.FunctionFilters;
import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;
import pl.dormezo.hyperon.parameter.filter.ParameterFilterFacade;
import pl.dormezo.hyperon.parameter.filter.ParameterFilters;
import pl.dormezo.hyperon.parameter.filter.json.LevelValue;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.ui.filter.component.AbstractParFunListingFilterComponent;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.function.listing.FunctionListingFilterComponent;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.ui.worksession.SessionFilter;
import pl.dormezo.mpp.util.ui.filter.MultiCodeFilterComponent;
import pl.dormezo.mpp.util.ui.filter.ParameterFilterComponent;

@Component
class JsonFilterSerializator implements FilterSerializator {
    /**
     * Writes the locally built wrappers to strings and reads the session and domain wrappers back.
     */
    private final ObjectReaderWriter objectReaderWriter;
    private final JsonFunctionUIFilterSerializator functionFilterSerializator;
    private final JsonParameterUIFilterSerializator parameterFilterSerializator;
    /**
     * Each facade owns the string form of its own filter kind: level values and parameter filters
     * for the first, plain function values and function filters for the second.
     */
    private final ParameterFilterFacade parameterFilterFacade;
    private final FunctionFilterFacade functionFilterFacade;

    JsonFilterSerializator(ObjectReaderWriter objectReaderWriter,
                           JsonFunctionUIFilterSerializator functionFilterSerializator,
                           JsonParameterUIFilterSerializator parameterFilterSerializator,
                           ParameterFilterFacade parameterFilterFacade,
                           FunctionFilterFacade functionFilterFacade) {
        this.objectReaderWriter = objectReaderWriter;
        this.functionFilterSerializator = functionFilterSerializator;
        this.parameterFilterSerializator = parameterFilterSerializator;
        this.parameterFilterFacade = parameterFilterFacade;
        this.functionFilterFacade = functionFilterFacade;
    }

    @Override
    public String serialize(String levelCode, Collection<LevelValue> levelValues) {
        return parameterFilterFacade.serialize(levelCode, levelValues);
    }

    @Override
    public String serialize(SessionFilter sessionFilter) {
        // Wraps the single session filter, so the written string has the SessionFilters shape that
        // deserializeSession reads.
        SessionFilters filter = new SessionFilters();
        filter.setSessionFilter(sessionFilter);
        return objectReaderWriter.write(filter);
    }

    @Override
    public String serialize(AbstractParFunListingFilterComponent filterComponent, Map<String, PropertyFilterable<?>> propertyToFilterMapping) {
        // From here on, the component type decides which property names are read and whether a
        // FunctionFilters or a ParameterFilters wrapper is written.
        boolean functionFilter = filterComponent instanceof FunctionListingFilterComponent;

        // The free-text search comes from "name" for functions and from "code" for parameters. A
        // missing entry gives a null search value. A present entry must hold a String, or the cast
        // throws ClassCastException.
        PropertyFilterable<?> nameFilters = propertyToFilterMapping.get(functionFilter ? "name" : "code");
        ManyParamFunFilter manyParamFunFilter = new ManyParamFunFilter(nameFilters == null ? null : (String) nameFilters.getValue());

        // Categories arrive as one comma-separated string. For example, "a,-b" puts a into the
        // included categories and b into the excluded ones.
        ExcludedIncluded excludedIncluded = findExcludedIncluded(propertyToFilterMapping.get(functionFilter ? "categories" : "categories"));
        manyParamFunFilter.setExcludedCategories(excludedIncluded.getExcluded());
        manyParamFunFilter.setIncludedCategories(excludedIncluded.getIncluded());

        // Region versions use the same inline syntax and give empty sets when the property is
        // absent.
        excludedIncluded = findExcludedIncluded(propertyToFilterMapping.get(functionFilter ? "regionString" : "regionString"));
        manyParamFunFilter.setExcludedRegVersions(excludedIncluded.getExcluded());
        manyParamFunFilter.setIncludedRegVersions(excludedIncluded.getIncluded());

        get(propertyToFilterMapping, functionFilter ? "operator" : "operator")
                .ifPresent(propertyFilter -> manyParamFunFilter.setIncludedOperators(Collections.singleton(propertyFilter.getValue())));

        get(propertyToFilterMapping, functionFilter ? "updateDateTo" : "updateDateTo")
                .ifPresent(propertyFilter -> manyParamFunFilter.setDateTo(propertyFilter.getValue()));

        get(propertyToFilterMapping, functionFilter ? "updateDateFrom" : "updateDateFrom")
                .ifPresent(propertyFilter -> manyParamFunFilter.setDateFrom(propertyFilter.getValue()));

        get(propertyToFilterMapping, functionFilter ? "functionCodes" : "codesList")
                .ifPresent(propertyFilter -> manyParamFunFilter.setIncludedCodes(new HashSet<>(propertyFilter.getValues())));

        // In the optional steps above, an absent operator, date or code property leaves its field
        // untouched. A present operator becomes a one-element included set, and code values are
        // copied into a new HashSet. Only functions then get a body search ("info") and a type,
        // while parameters get input levels instead.
        if (functionFilter) {
            get(propertyToFilterMapping, "info").ifPresent(propertyFilter -> manyParamFunFilter.setFunctionBody(propertyFilter.getValue()));
            get(propertyToFilterMapping, "type").ifPresent(propertyFilter -> manyParamFunFilter.setType(propertyFilter.getValue()));
            // The filter is stored under manyFunctions, which marks the written string as a
            // function filter.
            FunctionFilters filter = new FunctionFilters();
            filter.setManyFunctions(manyParamFunFilter);
            return objectReaderWriter.write(filter);
        } else {
            // Input levels use the same comma syntax and apply only to parameters.
            excludedIncluded = findExcludedIncluded(propertyToFilterMapping.get("inputLevels"));
            manyParamFunFilter.setExcludedLevels(excludedIncluded.getExcluded());
            manyParamFunFilter.setIncludedLevels(excludedIncluded.getIncluded());

            ParameterFilters filter = new ParameterFilters();
            filter.setManyParameters(manyParamFunFilter);
            return objectReaderWriter.write(filter);
        }
    }

    /**
     * Turns an absent map entry into an empty Optional, so each optional property can be applied
     * with ifPresent.
     */
    private Optional<PropertyFilterable<?>> get(Map<String, PropertyFilterable<?>> propertyToFilterMapping, String property) {
        return Optional.ofNullable(propertyToFilterMapping.get(property));
    }

    @Override
    public String serializeFunction(String value) {
        return functionFilterFacade.serialize(value);
    }


    @Override
    public String serialize(TreeNode treeNode) {
        // Copies the node's full path, item id, caption and node path code into a DomainNode, in
        // the order of its constructor arguments.
        DomainFilter filter = new DomainFilter();
        filter.setDomainNode(
                new DomainNode(
                        treeNode.getFullPath(),
                        treeNode.getItemId(),
                        treeNode.getCaption(),
                        treeNode.getNodePathCode()));

        return objectReaderWriter.write(filter);
    }

    /**
     * Splits the filter's String value on commas and trims each token. A token starting with "-"
     * goes to the excluded set without that sign. For example, " x , -y,z" gives included {x, z}
     * and excluded {y}. A null filter or a blank value gives two empty sets. An empty token, as in
     * "a,,b", adds "" to the included set, and a lone "-" adds "" to the excluded set.
     */
    private ExcludedIncluded findExcludedIncluded(PropertyFilterable<?> filter) {
        ExcludedIncluded excludedIncluded = new ExcludedIncluded();

        if (filter != null) {

            String inlineFilter = (String) filter.getValue();
            if (StringUtils.isNotBlank(inlineFilter)) {

                String[] filters = inlineFilter.split(",");
                for (String filterString : filters) {
                    if (filterString.trim().startsWith("-")) {
                        excludedIncluded.addExcluded(filterString.trim().substring(1));
                    } else {
                        excludedIncluded.addIncluded(filterString.trim());
                    }
                }
            }
        }
        return excludedIncluded;
    }


    @Override
    public ParameterFilters deserializeParam(String filter) {
        return parameterFilterFacade.deserialize(filter);
    }

    @Override
    public String serialize(String value,
                            ParameterFilterComponent levels,
                            ParameterFilterComponent categories,
                            ParameterFilterComponent regionVersions,
                            ParameterFilterComponent operators,
                            MultiCodeFilterComponent codes,
                            Map<String, List<Integer>> codesAndSessions) {
        ParameterFilters filter = new ParameterFilters();
        ManyParamFunFilter manyParametersFilter = getManyParamFunFilter(value, categories, regionVersions, operators, codes, codesAndSessions);
        // getManyParamFunFilter fills every field except levels, which are added here from the
        // levels component.
        manyParametersFilter.setIncludedLevels(levels.getIncludingElements());
        manyParametersFilter.setExcludedLevels(levels.getExcludingElements());

        filter.setManyParameters(manyParametersFilter);
        return objectReaderWriter.write(filter);
    }

    @Override
    public String serialize(JsonParameterUIFilterSerializator.Builder builder) {
        return parameterFilterSerializator.serialize(builder);
    }


    /**
     * Each component supplies both its including and its excluding elements, except codes, where
     * only the included side is copied. codesAndSessions is stored as given. Every component
     * argument is dereferenced, so none may be null.
     */
    private ManyParamFunFilter getManyParamFunFilter(String value,
                                                     ParameterFilterComponent categories,
                                                     ParameterFilterComponent regionVersions,
                                                     ParameterFilterComponent operators,
                                                     MultiCodeFilterComponent codes,
                                                     Map<String, List<Integer>> codesAndSessions) {
        ManyParamFunFilter manyParametersFilter = new ManyParamFunFilter(value);
        manyParametersFilter.setIncludedCategories(categories.getIncludingElements());
        manyParametersFilter.setExcludedCategories(categories.getExcludingElements());
        manyParametersFilter.setIncludedRegVersions(regionVersions.getIncludingElements());
        manyParametersFilter.setExcludedRegVersions(regionVersions.getExcludingElements());
        manyParametersFilter.setIncludedOperators(operators.getIncludingElements());
        manyParametersFilter.setExcludedOperators(operators.getExcludingElements());
        manyParametersFilter.setIncludedCodes(codes.getIncludingElements());
        manyParametersFilter.setCodeAndSession(codesAndSessions);
        return manyParametersFilter;
    }

    @Override
    public FunctionFilters deserializeFun(String filter) {
        return functionFilterFacade.deserialize(filter);
    }

    @Override
    public SessionFilters deserializeSession(String filter) {
        // The returned wrapper holds the session filter written by serialize(SessionFilter).
        return objectReaderWriter.read(SessionFilters.class, filter);
    }

    @Override
    public DomainFilter deserializeDomain(String filter) {
        return objectReaderWriter.read(DomainFilter.class, filter);
    }

    @Override
    public String serializeFunction(JsonFunctionUIFilterSerializator.Builder builder) {
        return functionFilterSerializator.serialize(builder);
    }

    /**
     * Pair of sets built by findExcludedIncluded. Both start empty and are never replaced, so
     * callers always receive non-null sets, and repeated tokens such as "a,a" collapse into one
     * entry.
     */
    private class ExcludedIncluded {
        private Set<String> excluded = new HashSet<>();
        private Set<String> included = new HashSet<>();

        void addExcluded(String value) {
            excluded.add(value);
        }

        void addIncluded(String value) {
            included.add(value);
        }

        public Set<String> getExcluded() {
            return excluded;
        }

        public Set<String> getIncluded() {
            return included;
        }
    }
}
