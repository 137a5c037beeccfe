/*
 * Turns a test element's result value into a ComputedResult holding column headers and a string
 * form. convertResultValue picks a path by runtime type. Null gives an empty result, and a Rhino
 * multi-value is wrapped so it takes the ParamValue path. A FlowResult map is stringified entry by
 * entry and then written as JSON. Any other value is only stringified. All stringifying goes
 * through TesterStringifier with the caller's column delimiter.
 */
package pl.dormezo.mpp.mp.service.test;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.rhino.value.RhinoMultiValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.test.TestElementResult;

public class TesterConverter {

    /**
     * Shared mapper that serializes the stringified flow result map to a JSON string.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();


    public static ComputedResult convert(TestElementResult result, ColumnDelimiter columnDelimiter) {
        Object resultValue = result.getResultValue();
        return convertResultValue(resultValue, columnDelimiter);
    }

    public static ComputedResult convertResultValue(Object resultValue, ColumnDelimiter columnDelimiter) {
        if (resultValue == null) {
            return new ComputedResult();
        }

        if (resultValue instanceof RhinoMultiValue) {
            // Wrapping the raw content in ParamValueImpl lets it reuse the same stringify and
            // header extraction as a ParamValue.
            return convertParamValue(
                    new ParamValueImpl(((RhinoMultiValue) resultValue).raw()), columnDelimiter
            );
        }

        if (resultValue instanceof ParamValue) {
            return convertParamValue((ParamValue) resultValue, columnDelimiter);
        }

        if (resultValue instanceof FlowResult) {
            return convertFlowResult((FlowResult) resultValue, columnDelimiter);
        }

        return convertAnyValue(resultValue, columnDelimiter);
    }

    private static ComputedResult convertParamValue(ParamValue resultValue, ColumnDelimiter columnDelimiter) {
        String stringValue = TesterStringifier.stringify(resultValue, columnDelimiter);
        List<String> headers = extractHeadersFromParamValue(resultValue);
        return new ComputedResult(headers, stringValue);
    }

    private static ComputedResult convertFlowResult(FlowResult resultValue, ColumnDelimiter columnDelimiter) {
        Map<String, Object> rawMap = resultValue.getResult();

        // Each value becomes a string before serialization, so the JSON holds only string values
        // keyed by the original names.
        Map<String, String> resultMap = rawMap.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e1 -> TesterStringifier.stringify(e1.getValue(), columnDelimiter)
                ));

        List<String> headers = extractHeadersFromFlow(resultValue);

        try {
            String json = OBJECT_MAPPER.writeValueAsString(resultMap);
            return new ComputedResult(headers, json);
        } catch (Exception e) {
            // Serialization failures surface as an unchecked exception rather than a partial
            // result.
            throw new RuntimeException("Error serializing resultMap", e);
        }
    }

    /**
     * Headers are the flow result's keys, in that map's iteration order.
     */
    private static List<String> extractHeadersFromFlow(FlowResult resultValue) {
        return new ArrayList<>(resultValue.getResult().keySet());
    }

    private static ComputedResult convertAnyValue(Object resultValue, ColumnDelimiter columnDelimiter) {
        // Plain values carry no headers, only their string form.
        return new ComputedResult(TesterStringifier.stringify(resultValue, columnDelimiter));
    }


    /**
     * Headers are the distinct keys across all rows in first-seen order; for example, rows with
     * keys {a,b} and {b,c} yield [a, b, c].
     */
    private static List<String> extractHeadersFromParamValue(ParamValue paramValue) {
        return paramValue.rows().stream()
                .map(MultiValue::toMap)
                .flatMap(m -> m.keySet().stream())
                .distinct()
                .collect(Collectors.toList());
    }
}
