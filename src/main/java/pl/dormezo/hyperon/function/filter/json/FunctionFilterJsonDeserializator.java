/*
 * Spring component that rebuilds FunctionFilters from a string by handing the string, with the
 * target class, to the injected ObjectReaderWriter.
 */
package pl.dormezo.hyperon.function.filter.json;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.function.filter.FunctionFilterDeserializator;
import pl.dormezo.hyperon.function.filter.FunctionFilters;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;

@Component
public class FunctionFilterJsonDeserializator implements FunctionFilterDeserializator {

    private final ObjectReaderWriter objectReaderWriter;

    @Autowired
    public FunctionFilterJsonDeserializator(ObjectReaderWriter objectReaderWriter) {
        this.objectReaderWriter = objectReaderWriter;
    }

    @Override
    public FunctionFilters deserialize(String value) {
        // There are no null or format checks here; empty or malformed input is left to
        // ObjectReaderWriter.read, and its result is returned unchanged.
        return objectReaderWriter.read(FunctionFilters.class, value);
    }
}
