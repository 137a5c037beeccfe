/*
 * Service that callers use for function filters. It logs each request, sends serialize to the
 * injected FunctionFilterSerializator and deserialize to the FunctionFilterDeserializator, and
 * adds no logic of its own. Both collaborators are constructor-injected and final, so the facade
 * keeps no mutable state.
 */
package pl.dormezo.hyperon.function.filter.json;

import org.springframework.stereotype.Service;

import lombok.extern.slf4j.Slf4j;
import pl.dormezo.hyperon.function.filter.FunctionFilterDeserializator;
import pl.dormezo.hyperon.function.filter.FunctionFilterFacade;
import pl.dormezo.hyperon.function.filter.FunctionFilterSerializator;
import pl.dormezo.hyperon.function.filter.FunctionFilters;

@Service
@Slf4j
public class FunctionFilterJsonFacadeImpl implements FunctionFilterFacade {

    private final FunctionFilterSerializator filterSerializator;
    private final FunctionFilterDeserializator filterDeserializator;

    public FunctionFilterJsonFacadeImpl(FunctionFilterSerializator filterSerializator, FunctionFilterDeserializator filterDeserializator) {
        this.filterSerializator = filterSerializator;
        this.filterDeserializator = filterDeserializator;
    }

    @Override
    public String serialize(String code) {
        log.debug("serializing function code:{} to json filter", code);
        String serialized = filterSerializator.serialize(code);
        // The trace guard only skips building the log call; the serialized string is returned
        // unchanged either way.
        if (log.isTraceEnabled()) {
            log.trace("serialized code:{}", serialized);
        }
        return serialized;
    }

    @Override
    public FunctionFilters deserialize(String value) {
        // The debug guard only avoids the log call; the value goes to the deserializator exactly
        // as given, unchecked.
        if (log.isDebugEnabled()) {
            log.debug("deserializing function's filter:{} to class instance", value);
        }
        return filterDeserializator.deserialize(value);
    }
}
