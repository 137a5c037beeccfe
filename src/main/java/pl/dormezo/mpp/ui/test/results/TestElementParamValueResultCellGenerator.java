/*
 * Turns one test element's result into a Vaadin component for a grid cell. An error becomes a
 * label with the result type's name, and a missing or empty value becomes a not-found label. A
 * parameter value that has rows becomes a button that opens those rows in a resizable dialog, and
 * any other object is rendered as a function result. The checks run in that order, so an error
 * wins even when a value is attached.
 */
package pl.dormezo.mpp.ui.test.results;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import java.util.List;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;

import io.oblevik.runtime.core.EmptyParamValue;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.ui.Messages;

public class TestElementParamValueResultCellGenerator {

    private final TestElementResult testResult;

    private final ParameterDto parameterDefinition;

    public TestElementParamValueResultCellGenerator(TestElementResult testResult, ParameterDto parameterDefinition) {
        this.testResult = testResult;
        this.parameterDefinition = parameterDefinition;
    }

    public Component generate() {
        Object resultValue = testResult.getResultValue();
        if (testResult.getResultType() == TestResultType.ERROR) {
            return new Label(testResult.getResultType().toString());
        } else if (resultValue == null || resultValue instanceof EmptyParamValue) {
            return createValueNotFoundLabel();
        } else if (resultValue instanceof ParamValue) {
            ParamValue paramValue = (ParamValue) resultValue;
            // A ParamValue with zero rows uses a different message key from a null or
            // EmptyParamValue result, so the two "not found" labels can read differently.
            if (paramValue.size() == 0) {
                return createValueNotFoundResultLabel();
            }
            return addMultiValuesGrid(paramValue.rows());
        } else {
            // function result
            return renderFunctionResult(resultValue);
        }
    }

    private Label createValueNotFoundResultLabel() {
        return new Label(Messages.message("test.designer.valueNotFound"));
    }

    private Component renderFunctionResult(Object resultValue) {
        return ResultComponentFactory.createFunctionResultComponent(resultValue);
    }

    private Component addMultiValuesGrid(List<MultiValue> rowsMultiValues) {
        Button showResultButton = GridButtons.createShowButton();
        // The rows component is built inside the listener, so it is only created when the user
        // clicks, and each click builds a fresh one from the captured rows list.
        Button.ClickListener resultClickListener = event -> {

            new InfoDialogBox.InfoDialogBoxBuilder()
                    .withCaption(Messages.message("table.column.result"))
                    .withBody(ResultComponentFactory.createParameterResultComponent(parameterDefinition, rowsMultiValues))
                    .withResizable(true)
                    .build()
                    .open();
        };

        showResultButton.addClickListener(resultClickListener);
        return showResultButton;
    }

    private Label createValueNotFoundLabel() {
        return new Label(Messages.message("test.runner.table.notfound"));
    }
}
