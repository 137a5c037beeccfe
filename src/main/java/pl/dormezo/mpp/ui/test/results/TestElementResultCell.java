/*
 * Builds the component shown for one test element result, using the same branch order as the
 * param-value cell generator: error first, then null or EmptyParamValue, then ParamValue with or
 * without rows, then any other object as a function result. Unlike that generator, it places the
 * parameter rows component directly in the cell instead of behind a button.
 */
package pl.dormezo.mpp.ui.test.results;

import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import java.util.List;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;

import io.oblevik.runtime.core.EmptyParamValue;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.ui.Messages;

class TestElementResultCell {

    private final TestElementResult testResult;

    private final ParameterDto parameterDefinition;
    private final int maxTableHeightInRows;

    /**
     * This is the only constructor callable from outside, and it passes a null parameter
     * definition, so createParameterResultComponent always receives null from this class.
     */
    TestElementResultCell(TestElementResult testResult, int maxTableHeightInRows) {
        this(testResult, null, maxTableHeightInRows);
    }

    private TestElementResultCell(TestElementResult testResult, ParameterDto parameterDefinition, int maxTableHeightInRows) {
        this.testResult = testResult;
        this.parameterDefinition = parameterDefinition;
        this.maxTableHeightInRows = maxTableHeightInRows;
    }

    Component generateComponent() {
        Object resultValue = testResult.getResultValue();
        // The result type is checked before the value, so an ERROR result shows the type name even
        // if a value is present.
        if (testResult.getResultType() == TestResultType.ERROR) {
            return createErrorLabel(testResult.getResultType());
        } else if (resultValue == null || resultValue instanceof EmptyParamValue) {
            return createValueNotFoundLabel();
        } else if (resultValue instanceof ParamValue) {
            ParamValue paramValue = (ParamValue) resultValue;
            if (paramValue.size() == 0) {
                return createValueNotFoundResultLabel();
            }
            return addMultiValuesGrid(paramValue.rows());
        } else {
            // function result
            return renderFunctionResult(resultValue);
        }
    }

    private Label createErrorLabel(TestResultType resultType) {
        return new Label(resultType.toString());
    }

    private Label createValueNotFoundResultLabel() {
        return new Label(Messages.message("test.designer.valueNotFound"));
    }

    private Component renderFunctionResult(Object resultValue) {
        return ResultComponentFactory.createFunctionResultComponent(resultValue);
    }

    private Component addMultiValuesGrid(List<MultiValue> rowsMultiValues) {
        return ResultComponentFactory.createParameterResultComponent(parameterDefinition, rowsMultiValues);
    }

    private Label createValueNotFoundLabel() {
        return new Label(Messages.message("test.runner.table.notfound"));
    }

}
