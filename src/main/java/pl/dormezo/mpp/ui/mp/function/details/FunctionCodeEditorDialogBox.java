/*
 * Rename dialog for a function. The base ChangeCodeEditorDialogBox gets a callback that trims the
 * entered value and passes it to presenter.changeName. This subclass checks the name with
 * FunctionNameInputValidator before the base class accepts it. Its overwrite confirmation compares
 * the function's own region version with the existing one.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.data.ValidationResult;
import com.vaadin.ui.Notification;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.util.OverwriteElementConfirmationDialog;
import pl.dormezo.mpp.ui.util.parametrization.ChangeCodeEditorDialogBox;

public class FunctionCodeEditorDialogBox extends ChangeCodeEditorDialogBox {

    private static final long serialVersionUID = 3365748684824272724L;
    private final transient FunctionNameInputValidator functionNameInputValidator;
    private final transient FunctionDto function;

    FunctionCodeEditorDialogBox(String currentCode, CommonFunctionDetailsPresenter presenter, FunctionDto function, FunctionNameInputValidator functionNameInputValidator) {
        super(
                Messages.message("parametrization.functions.editNamePopup.title"),
                currentCode,
                presenter,
                (newValue, valueType) -> presenter.changeName(function, StringUtils.trimToEmpty(newValue))
        );
        this.function = function;
        this.functionNameInputValidator = functionNameInputValidator;
    }

    @Override
    protected void askForConfirmation(String newCode, RegionVersionDto existingRegion) {
        // Only a positive answer proceeds to changeCode.
        new OverwriteElementConfirmationDialog.OverwriteFunctionConfirmationDialog(
                newCode,
                function.getRegionVersion(),
                existingRegion)
                .open(result -> {
                    if (result) {
                        changeCode();
                    }
                });
    }

    @Override
    protected void acceptChanges() {
        // A rejected name shows the validator's message and returns before super.acceptChanges
        // runs.
        ValidationResult validationResult = functionNameInputValidator.validate(newValueTextField.getValue());
        if (validationResult.isError()) {
            Notification.show(validationResult.getErrorMessage(), Notification.Type.ERROR_MESSAGE);
            return;
        }
        super.acceptChanges();

    }

    @Override
    public void accept() {
        // intentionally empty
    }
}
