/*
 * Clone dialog for functions. After the base window collects a new code, it may ask the user to
 * confirm overwriting an existing function. It then validates the name, rewrites the element in
 * place with the new name and id 0, and hands it to ParFunCloneService.saveClone before closing.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.data.ValidationResult;
import com.vaadin.ui.Notification;

import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parameter.AbstractCloneWindow;
import pl.dormezo.mpp.ui.mp.parameter.ParFunCloneService;
import pl.dormezo.mpp.ui.mp.util.OverwriteElementConfirmationDialog;

class FunctionCloneWindow extends AbstractCloneWindow {

    private static final long serialVersionUID = 7317569268331394999L;
    private final transient FunctionNameInputValidator functionNameInputValidator;

    FunctionCloneWindow(ParFunCloneService service, Trackable element, FunctionNameInputValidator functionNameInputValidator) {
        super(service, element);
        this.functionNameInputValidator = functionNameInputValidator;
    }

    /**
     * The dialog compares the element's own region version with the one passed in. Only a positive
     * answer continues to processClone; declining does nothing here.
     */
    @Override
    protected void askForConfirmation(String newCodeValue, RegionVersionDto regionVersion) {
        new OverwriteElementConfirmationDialog.OverwriteFunctionConfirmationDialog(
                newCodeValue,
                element.getRegionVersion(),
                regionVersion)
                .open(result -> {
                    if (result) {
                        processClone();
                    }
                });
    }

    @Override
    protected void processClone() {
        // Validation runs before the element is changed, so a rejected name leaves the element
        // untouched and the window open.
        ValidationResult validationResult = functionNameInputValidator.validate(newCode.getValue());
        if (validationResult.isError()) {
            Notification.show(validationResult.getErrorMessage(), Notification.Type.ERROR_MESSAGE);
            return;
        }
        ((FunctionDto) element).setName(newCode.getValue());
        ((FunctionDto) element).setId(0);
        // The element is changed in place, so the caller's FunctionDto now carries the new name
        // and id 0. null is passed as the progress listener.
        service.saveClone(element, null);
        close();
    }

    @Override
    protected String getWindowTitle() {
        return Messages.message("par-fun-clone.function.window.title");
    }

    @Override
    protected String getCodeCaption() {
        return Messages.message("par-fun-clone.function.label");
    }

}
