/*
 * Front contract for parameter filters: it writes a filter from a name and level values, and reads
 * it back.
 */
package pl.dormezo.hyperon.parameter.filter;

import java.util.Collection;

import pl.dormezo.hyperon.parameter.filter.json.LevelValue;

public interface ParameterFilterFacade {

    ParameterFilters deserialize(String value);

    String serialize(String parameterName, Collection<LevelValue> levelFilters);
}
