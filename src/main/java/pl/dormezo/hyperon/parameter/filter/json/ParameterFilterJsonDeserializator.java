/*
 * Spring component that reads ParameterFilters from a string by passing the string, with the
 * target class, to the injected ObjectReaderWriter.
 */
package pl.dormezo.hyperon.parameter.filter.json;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.parameter.filter.ParameterFilterDeserializator;
import pl.dormezo.hyperon.parameter.filter.ParameterFilters;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;

@Component
public class ParameterFilterJsonDeserializator implements ParameterFilterDeserializator {

    private final ObjectReaderWriter objectReaderWriter;

    public ParameterFilterJsonDeserializator(ObjectReaderWriter objectReaderWriter) {
        this.objectReaderWriter = objectReaderWriter;
    }

    @Override
    public ParameterFilters deserialize(String value) {
        // Input is not checked here; empty or malformed strings are left to
        // ObjectReaderWriter.read, whose result is returned unchanged.
        return objectReaderWriter.read(ParameterFilters.class, value);
    }
}
