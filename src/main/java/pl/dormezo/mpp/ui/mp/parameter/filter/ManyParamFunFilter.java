/*
 * Mutable data holder for one filter: a parameter name, a date range, a function body and type,
 * paired include and exclude string sets, included codes and a map from code to integer lists.
 * Collections start as empty HashSet or HashMap, so a fresh instance returns no null collection.
 * Setters store the given reference, null included. Getters return the live collection, so changes
 * made through a getter change this object.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManyParamFunFilter {

    private String parameterName;
    /**
     * Nothing ties dateFrom to dateTo; either may be null or later than the other.
     */
    private LocalDate dateFrom;
    private LocalDate dateTo;
    private String functionBody;
    private String type;
    /**
     * Starts empty so the getter returns an empty set rather than null until a setter replaces it.
     */
    private Set<String> includedLevels = new HashSet<>();
    private Set<String> excludedLevels = new HashSet<>();
    private Set<String> includedCategories = new HashSet<>();
    private Set<String> excludedCategories = new HashSet<>();
    private Set<String> includedRegVersions = new HashSet<>();
    private Set<String> excludedRegVersions = new HashSet<>();
    private Set<String> includedOperators = new HashSet<>();
    private Set<String> excludedOperators = new HashSet<>();
    private Set<String> includedCodes = new HashSet<>();
    /**
     * Each code key maps to a list of integers; the JSON serializer fills it from the builder's
     * codesAndSessions or an empty map.
     */
    private Map<String, List<Integer>> codeAndSession = new HashMap<>();

    /**
     * Sets only parameterName; the JSON serializer passes the builder's mandatory value here.
     */
    public ManyParamFunFilter( String names) {
        this.parameterName = names;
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

    public Set<String> getIncludedLevels() {
        return includedLevels;
    }

    public Set<String> getExcludedLevels() {
        return excludedLevels;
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

    public Map<String, List<Integer>> getCodeAndSession() {
        return codeAndSession;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public void setDateFrom(LocalDate dateFrom) {
        this.dateFrom = dateFrom;
    }

    public void setDateTo(LocalDate dateTo) {
        this.dateTo = dateTo;
    }

    public void setFunctionBody(String functionBody) {
        this.functionBody = functionBody;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The passed set is kept as is, so later changes the caller makes to it show up in this
     * filter.
     */
    public void setIncludedLevels(Set<String> includedLevels) {
        this.includedLevels = includedLevels;
    }

    public void setExcludedLevels(Set<String> excludedLevels) {
        this.excludedLevels = excludedLevels;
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

    public void setIncludedCodes(Set<String> includedCodes) {
        this.includedCodes = includedCodes;
    }

    public void setCodeAndSession(Map<String, List<Integer>> codeAndSession) {
        this.codeAndSession = codeAndSession;
    }

    /**
     * Leaves every scalar field null and every collection empty.
     */
    public ManyParamFunFilter() {
    }
}
