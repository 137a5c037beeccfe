/*
 * Immutable value holding a global search request: the text to search for, a parameter name and a
 * work session id, none of which is checked for null.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.search;

import lombok.Value;

/**
 * Criteria global search
 */
@Value
public class GlobalSearchCriteria {
    private final String searchValue;
    private final String parameterName;
    private final Integer workSessionId;

    public GlobalSearchCriteria(String searchValue, String parameterName, Integer workSessionId) {
        this.searchValue = searchValue;
        this.parameterName = parameterName;
        this.workSessionId = workSessionId;
    }
}
