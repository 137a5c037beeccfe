package pl.dormezo.hyperon.function.filter;

/**
 * Deserializes function filter from string.
 */
public interface FunctionFilterDeserializator {

    /**
     * Deserializes function filter from string.
     *
     * @param value string with filter
     * @return deserialized filter
     */
    FunctionFilters deserialize(String value);
}
