/*
 * Contract for turning a parameter name and its level values into a filter string.
 */
package pl.dormezo.hyperon.parameter.filter;

import java.util.Collection;

import pl.dormezo.hyperon.parameter.filter.json.LevelValue;

public interface ParameterFilterSerializator {

    String serialize(String parameterName, Collection<LevelValue> levelFilters);
}
