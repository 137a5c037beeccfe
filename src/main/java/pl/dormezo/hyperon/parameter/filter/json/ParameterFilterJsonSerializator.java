/*
 * Spring component that builds a ParameterFilters holding one SingleParameterFilter from a name
 * and level values, then writes it out with the injected ObjectReaderWriter.
 */
package pl.dormezo.hyperon.parameter.filter.json;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.parameter.filter.ParameterFilterSerializator;
import pl.dormezo.hyperon.parameter.filter.ParameterFilters;
import pl.dormezo.hyperon.parameter.filter.SingleParameterFilter;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;

@Component
public class ParameterFilterJsonSerializator implements ParameterFilterSerializator {

    private final ObjectReaderWriter objectReaderWriter;

    @Autowired
    public ParameterFilterJsonSerializator(ObjectReaderWriter objectReaderWriter) {
        this.objectReaderWriter = objectReaderWriter;
    }

    @Override
    public String serialize(String parameterName, Collection<LevelValue> levelFilters) {
        // Only singleParameter is set, so manyParameters stays null in the written filter.
        ParameterFilters parameterFilter = new ParameterFilters();
        SingleParameterFilter singleParameterFilter = new SingleParameterFilter(parameterName);
        // Each LevelValue is rebuilt from its level info and value, in the collection's iteration
        // order. An empty collection gives an empty list, and a null collection throws
        // NullPointerException here.
        levelFilters
                .forEach(levelValue -> singleParameterFilter.addLevelValue(levelValue.getLevelInfo(), levelValue.getValue()));
        parameterFilter.setSingleParameter(singleParameterFilter);
        return objectReaderWriter.write(parameterFilter);
    }
}
