/*
 * Declares how callers obtain the set of util function suggestions.
 */
package pl.dormezo.mpp.mp.service.utilFunctionSuggestion;

import io.oblevik.runtime.builtin.executor.UtilFunctionSuggestion;

import java.util.Set;

public interface UtilFunctionSuggestionService {

    Set<UtilFunctionSuggestion> getUtilFunctionSuggestions();
}
