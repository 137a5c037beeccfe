package pl.dormezo.hyperon.parameter.filter;

/**
 * Deserializes parameter filter from string.
 */
public interface ParameterFilterDeserializator {

    /**
     * Parses a filter string back into ParameterFilters.
     */
    ParameterFilters deserialize(String value);
}
