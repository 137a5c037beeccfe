/*
 * Runs an MppElement through ParamService according to its type (function call, parameter lookup
 * or domain attribute) and turns ParamValue results into lists of MppResultRow. Every path that
 * yields a ParamValue goes through getResultRows, where each MultiValue becomes one row. A
 * MultiValue with keys gives one named field per key, holding the holder's string. A MultiValue
 * without keys gives one unnamed field per unwrapped literal. Function results that are not a
 * ParamValue pass through unchanged, and unhandled element types yield null.
 */
package pl.dormezo.mpp.integration.service.execution;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainObject;
import pl.dormezo.mpp.integration.model.execution.MppElement;
import pl.dormezo.mpp.integration.model.execution.MppResultField;
import pl.dormezo.mpp.integration.model.execution.MppResultRow;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;
import pl.dormezo.mpp.utils.MultiValueUtil;

@Service
public class ExecutionServiceImpl implements ExecutionService {

    private static final Logger log = LoggerFactory.getLogger(ExecutionServiceImpl.class);

    /**
     * Sole collaborator for every lookup: functions, parameters and domain objects all come from
     * here.
     */
    private final ParamService paramService;

    @Autowired
    public ExecutionServiceImpl(ParamService paramService) {
        this.paramService = paramService;
    }

    @Override
    public Object execute(MppElement element, OblevikContext ctx) {
        log.debug("Executing element: {}", element);
        // A null type makes this switch throw NullPointerException; types other than the three
        // handled ones return null instead of throwing.
        switch (element.getType()) {
            case FUNCTION: {
                return callFunction(element.getCode(), ctx);
            }
            case PARAMETER: {
                return getParameter(element.getCode(), ctx);
            }
            case DOMAIN_OBJECT: {
                // The element code is used as the domain path inside the profile, and the
                // attribute code picks the attribute on the resolved domain object.
                return callDomain(element.getProfileCode(), element.getCode(), element.getAttributeCode(), ctx);
            }
            default: return null;
        }
    }

    //todo: use ex. HyperonExecutionException here and in all other methods in this class
    private List<MppResultRow> callDomain(String profileCode, String domainPath, String attributeCode, OblevikContext ctx) {
        DomainObject domainObject = paramService.getDomain(profileCode, domainPath);
        DomainAttribute attr = domainObject.getAttr(attributeCode);
        // A missing regular attribute falls back to a dynamic attribute with the same code, so an
        // attribute counts as missing only when both lookups return null.
        if (Objects.isNull(attr)) {
            //todo: write tests for this functionality
            // or modify method body
            return callDynamicAttribute(attributeCode, ctx, domainObject);
        } else {
            ParamValue value = attr.getValue(ctx);

            return getResultRows(value);
        }
    }

    private List<MppResultRow> callDynamicAttribute(String attributeCode, OblevikContext ctx, DomainObject domainObject) {
        DomainAttribute dynamicAttribute = domainObject.getDynamicAttribute(attributeCode);
        if (Objects.isNull(dynamicAttribute)) {
            // Raised only when the attribute is absent both as a regular and as a dynamic
            // attribute of the domain object.
            throw new MissingAttributeException("missing domain attribute:" + attributeCode);
        }
        ParamValue value = dynamicAttribute.getValue(ctx);

        return getResultRows(value);
    }

    private List<MppResultRow> getParameter(String parameterCode, OblevikContext ctx) {
        log.debug("Executing parameter:{}", parameterCode);
        ParamValue elementExecResult = paramService.get(parameterCode, ctx);
        // A null parameter value becomes an empty list, so the PARAMETER branch returns a list
        // rather than null.
        if (elementExecResult != null) {
            log.debug("Parameter result class = {}", elementExecResult.getClass().getName());
            return getResultRows(elementExecResult);
        } else {
            log.debug("Parameter result is empty, returning empty list");
            return Collections.emptyList();
        }
    }

    private Object callFunction(String functionCode, OblevikContext ctx) {
        log.debug("Executing function:{}", functionCode);
        // The function result may be of any type; for example, a plain String comes back unchanged
        // and only a ParamValue is converted into rows.
        Object elementExecResult = paramService.call(functionCode, ctx);
        if (elementExecResult instanceof ParamValue) {
            elementExecResult = getResultRows((ParamValue) elementExecResult);
        }
        return elementExecResult;
    }

    private List<MppResultRow> getResultRows(ParamValue value) {
        log.debug("Extracting result rows from param value:{}", value);
        // Rows keep the order of the value's stream, one row per MultiValue.
        return value
                .stream()
                .map(this::convertToRow)
                .collect(Collectors.toList());
    }

    private MppResultRow convertToRow(MultiValue mv) {
        List<MppResultField> fields = processFields(mv);
        MppResultRow row = new MppResultRow();
        row.setFields(fields);
        return row;
    }

    // a row without keys holds plain literal values
    private List<MppResultField> processFields(MultiValue mv) {
        // The presence of keys decides the row shape: named fields from keys, or positional
        // literal fields.
        List<String> fieldKeys = MultiValueUtil.getKeys(mv);
        if (fieldKeys.isEmpty()) {
            return getResultsFromLiteralMultiValue(mv);
        } else {
            return processFields(mv, fieldKeys);
        }
    }

    private List<MppResultField> getResultsFromLiteralMultiValue(MultiValue mv) {
        // For example, unwrap giving [5, null, "a"] yields three fields without names, whose
        // values are "5", null and "a".
        return Arrays.stream(mv.unwrap())
                .map(this::createResultField)
                .collect(Collectors.toList());
    }

    private MppResultField createResultField(Object o) {
        MppResultField field = new MppResultField();
        // A null literal stays null rather than becoming the text "null".
        field.setValue(Objects.isNull(o) ? null : o.toString());
        return field;
    }

    //todo: handle other types
    private List<MppResultField> processFields(MultiValue mv, List<String> fieldKeys) {
        // Field order follows the key order returned by MultiValueUtil.getKeys.
        return fieldKeys.stream()
                .map((String key) -> convertToField(mv, key))
                .collect(Collectors.toList());
    }

    private MppResultField convertToField(MultiValue mv, String key) {
        // Every key is read through getString whatever the holder's underlying type, so numbers
        // and dates arrive as their string form.
        ValueHolder holder = mv.getHolder(key);
        //todo: handle other types
        MppResultField field = new MppResultField();
        field.setField(key);
        field.setValue(holder.getString());
        return field;
    }

}
