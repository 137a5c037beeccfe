/*
 * Contract for turning a function code into a filter string and back.
 */
package pl.dormezo.hyperon.function.filter;

public interface FunctionFilterFacade {

    String serialize(String code);

    FunctionFilters deserialize(String value);
}
