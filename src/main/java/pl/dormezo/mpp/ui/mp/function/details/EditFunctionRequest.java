/*
 * Immutable pair of the function to edit and the listener to call with the changed function; both
 * are final and set only by the constructor.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

public class EditFunctionRequest {
    final FunctionDto inputFunction;
    final FunctionChangeListener listener;

    public FunctionDto getInputFunction() {
        return inputFunction;
    }

    public FunctionChangeListener getListener() {
        return listener;
    }

    public EditFunctionRequest(FunctionDto inputFunction, FunctionChangeListener listener) {
        this.inputFunction = inputFunction;
        this.listener = listener;
    }
}
