/*
 * Spring component that wraps one function code in a fresh FunctionFilters and writes it out
 * through the injected ObjectReaderWriter.
 */
package pl.dormezo.hyperon.function.filter.json;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.function.filter.FunctionFilterSerializator;
import pl.dormezo.hyperon.function.filter.FunctionFilters;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;

@Component
public class FunctionFilterJsonSerializator implements FunctionFilterSerializator {

    private final ObjectReaderWriter objectReaderWriter;

    @Autowired
    public FunctionFilterJsonSerializator(ObjectReaderWriter objectReaderWriter) {
        this.objectReaderWriter = objectReaderWriter;
    }

    @Override
    public String serialize(String code) {
        // A new holder is built on each call and only singleFunctionCode is set, so manyFunctions
        // is null in the written filter. A null code is stored as is.
        FunctionFilters filter = new FunctionFilters();
        filter.setSingleFunctionCode(code);
        return objectReaderWriter.write(filter);
    }
}
