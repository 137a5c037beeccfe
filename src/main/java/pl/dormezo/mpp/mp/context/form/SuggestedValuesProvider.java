package pl.dormezo.mpp.mp.context.form;

import java.util.Collection;
import java.util.Map;

/**
 * Use to get suggested values for ContextAttribute
 * It is used in forms
 */
@FunctionalInterface
public interface SuggestedValuesProvider {

    /**
     * Get suggested values for ContextAttribute
     * @param paramValues settings of the provider
     * @param profileCode profile the values are read in
     * @return collection of suggested values
     */
    Collection<String> getSuggestedValues(final Map<String, String> paramValues, String profileCode);

}
