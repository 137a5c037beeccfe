/*
 * Holds filter criteria as plain mutable state: a parameter name, a date range, a function body, a
 * type, included and excluded set pairs, included codes, and a map from code to integer lists. It
 * does no filtering or validation; whoever reads the getters applies the criteria. Collections are
 * shared by reference in both directions, so a caller can fill a set through its getter without
 * calling a setter.
 */
package pl.dormezo.hyperon.parameter.filter;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mutable filter criteria. Every set and the map start empty, and the dates and function body
 * start null. A field is null only if a setter was given null.
 */
public class ManyParamFunFilter {

    private String parameterName;

    /**
     * Nothing here checks that dateFrom is not after dateTo.
     */
    private LocalDate dateFrom;
    private LocalDate dateTo;
    private String functionBody;
    /**
     * A single type value, independent of the included and excluded type sets.
     */
    private String type;

    /**
     * Each set starts as a HashSet, so iteration order need not match the order values were added.
     */
    private Set<String> includedLevels = new HashSet<>();
    private Set<String> excludedLevels = new HashSet<>();
    private Set<String> includedTypes = new HashSet<>();
    private Set<String> excludedTypes = new HashSet<>();
    private Set<String> includedCategories = new HashSet<>();
    private Set<String> excludedCategories = new HashSet<>();
    private Set<String> includedRegVersions = new HashSet<>();
    private Set<String> excludedRegVersions = new HashSet<>();
    private Set<String> includedOperators = new HashSet<>();
    private Set<String> excludedOperators = new HashSet<>();
    /**
     * Codes have only an included set, with no excluded counterpart.
     */
    private Set<String> includedCodes = new HashSet<>();
    /**
     * Keyed by code, with each value a list of integers. It starts empty.
     */
    private Map<String, List<Integer>> codeAndSession = new HashMap<>();

    /**
     * Only the parameter name is set here. Every other field keeps its default.
     */
    public ManyParamFunFilter(String names) {
        // The argument is stored as given, null included.
        parameterName = names;
    }

    public String getParameterName() {
        return parameterName;
    }

    public LocalDate getDateFrom() {
        return dateFrom;
    }

    public LocalDate getDateTo() {
        return dateTo;
    }

    public String getFunctionBody() {
        return functionBody;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The getters return the stored collections themselves, so a change the caller makes also
     * changes this filter.
     */
    public Set<String> getIncludedLevels() {
        return includedLevels;
    }

    public Set<String> getExcludedLevels() {
        return excludedLevels;
    }

    public Set<String> getIncludedTypes() {
        return includedTypes;
    }

    public Set<String> getExcludedTypes() {
        return excludedTypes;
    }

    public Set<String> getIncludedCategories() {
        return includedCategories;
    }

    public Set<String> getExcludedCategories() {
        return excludedCategories;
    }

    public Set<String> getIncludedRegVersions() {
        return includedRegVersions;
    }

    public Set<String> getExcludedRegVersions() {
        return excludedRegVersions;
    }

    public Set<String> getIncludedOperators() {
        return includedOperators;
    }

    public Set<String> getExcludedOperators() {
        return excludedOperators;
    }

    public Set<String> getIncludedCodes() {
        return includedCodes;
    }

    /**
     * The map's lists are also the stored ones, so adding to a list changes this filter.
     */
    public Map<String, List<Integer>> getCodeAndSession() {
        return codeAndSession;
    }

    /**
     * Replaces the name given to the constructor.
     */
    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    /**
     * Stored as given; passing null clears the bound again.
     */
    public void setDateFrom(LocalDate dateFrom) {
        this.dateFrom = dateFrom;
    }

    public void setDateTo(LocalDate dateTo) {
        this.dateTo = dateTo;
    }

    public void setFunctionBody(String functionBody) {
        this.functionBody = functionBody;
    }

    /**
     * The setters keep the given reference without copying it, and they accept null.
     */
    public void setIncludedLevels(Set<String> includedLevels) {
        this.includedLevels = includedLevels;
    }

    public void setExcludedLevels(Set<String> excludedLevels) {
        this.excludedLevels = excludedLevels;
    }

    public void setIncludedTypes(Set<String> includedTypes) {
        this.includedTypes = includedTypes;
    }

    public void setExcludedTypes(Set<String> excludedTypes) {
        this.excludedTypes = excludedTypes;
    }

    public void setIncludedCategories(Set<String> includedCategories) {
        this.includedCategories = includedCategories;
    }

    public void setExcludedCategories(Set<String> excludedCategories) {
        this.excludedCategories = excludedCategories;
    }

    public void setIncludedRegVersions(Set<String> includedRegVersions) {
        this.includedRegVersions = includedRegVersions;
    }

    public void setExcludedRegVersions(Set<String> excludedRegVersions) {
        this.excludedRegVersions = excludedRegVersions;
    }

    public void setIncludedOperators(Set<String> includedOperators) {
        this.includedOperators = includedOperators;
    }

    public void setExcludedOperators(Set<String> excludedOperators) {
        this.excludedOperators = excludedOperators;
    }

    /**
     * Replacing a set drops any values added earlier through the old set's getter, since that set
     * is no longer referenced.
     */
    public void setIncludedCodes(Set<String> includedCodes) {
        this.includedCodes = includedCodes;
    }

    public void setCodeAndSession(Map<String, List<Integer>> codeAndSession) {
        this.codeAndSession = codeAndSession;
    }

    /**
     * Leaves the parameter name null.
     */
    public ManyParamFunFilter() {

    }
}
