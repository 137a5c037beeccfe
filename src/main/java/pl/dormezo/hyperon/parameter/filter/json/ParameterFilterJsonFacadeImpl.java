/*
 * Service that callers use for parameter filters. Deserialize goes to the injected
 * ParameterFilterDeserializator and serialize to the ParameterFilterSerializator, and each result
 * is returned unchanged. Unlike the function-filter facade, it logs nothing.
 */
package pl.dormezo.hyperon.parameter.filter.json;

import java.util.Collection;

import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.parameter.filter.ParameterFilterDeserializator;
import pl.dormezo.hyperon.parameter.filter.ParameterFilterFacade;
import pl.dormezo.hyperon.parameter.filter.ParameterFilterSerializator;
import pl.dormezo.hyperon.parameter.filter.ParameterFilters;

@Service
public class ParameterFilterJsonFacadeImpl implements ParameterFilterFacade {

    private final ParameterFilterDeserializator filterDeserializator;
    private final ParameterFilterSerializator filterSerializator;

    /**
     * Both collaborators are required at construction and held final, so the facade keeps no state
     * of its own.
     */
    public ParameterFilterJsonFacadeImpl(ParameterFilterDeserializator filterDeserializator, ParameterFilterSerializator filterSerializator) {
        this.filterDeserializator = filterDeserializator;
        this.filterSerializator = filterSerializator;
    }

    @Override
    public ParameterFilters deserialize(String value) {
        return filterDeserializator.deserialize(value);
    }

    @Override
    public String serialize(String parameterName, Collection<LevelValue> levelFilters) {
        return filterSerializator.serialize(parameterName, levelFilters);
    }
}
