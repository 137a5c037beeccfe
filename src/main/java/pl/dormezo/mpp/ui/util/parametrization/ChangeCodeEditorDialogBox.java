/*
 * Shows a dialog with the current code read-only and a field for a new one, and on accept runs the
 * new code through three checks in order before acting. A blank or unchanged code closes the
 * dialog with an error notification. A code rejected by ParFunValidator marks the field and keeps
 * the dialog open. A code the ExistingGroupElementProvider reports as existing goes to the
 * subclass's askForConfirmation; otherwise changeCode passes it to the ValueChangeListener.
 */
package pl.dormezo.mpp.ui.util.parametrization;

import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.ValueChangeListener;
import pl.dormezo.mpp.mp.service.ValueTypeEnum;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.util.ExistenceStatus;
import pl.dormezo.mpp.ui.mp.util.ExistingGroupElementProvider;
import pl.dormezo.mpp.utils.validation.ParFunValidator;
import pl.dormezo.mpp.utils.validation.ValidationException;

/**
 * Window that gives the chance to change a code. It validates the code for illegal characters
 * and asks for confirmation when the new code already exists.
 */
public abstract class ChangeCodeEditorDialogBox extends ConfirmDialogBox {

    private static final Logger log = LoggerFactory.getLogger(ChangeCodeEditorDialogBox.class);

    private static final String FIELD_WIDTH = "100%";
    private static final long serialVersionUID = 3555155553576298638L;
    private final String initialValue;
    private final String windowTitle;
    private VerticalLayout mainLayout;
    private TextField currentValueTextField;

    protected TextField newValueTextField;
    private final transient ValueChangeListener changeListener;
    private final transient ExistingGroupElementProvider existingGroupElementProvider;

    public ChangeCodeEditorDialogBox(String windowTitle, String initialValue,
                                     ExistingGroupElementProvider existingGroupElementProvider,
                                     ValueChangeListener changeListener) {
        this.windowTitle = windowTitle;
        this.changeListener = changeListener;
        this.initialValue = initialValue;
        this.existingGroupElementProvider = existingGroupElementProvider;

        setHeight(215, Sizeable.Unit.PIXELS);
        setWidth(330, Sizeable.Unit.PIXELS);

        // init adds fields to mainLayout, which only initBodyComponent creates, so that method
        // must already have run by this point or addComponent fails with a NullPointerException.
        init();
    }

    private void init() {
        setCaption(windowTitle);
        addFields();
    }

    private void addFields() {
        currentValueTextField = new TextField(Messages.message("common.previousValue"));
        currentValueTextField.setValue(initialValue);
        currentValueTextField.setReadOnly(true);
        currentValueTextField.setWidth(FIELD_WIDTH);
        mainLayout.addComponent(currentValueTextField);

        newValueTextField = new TextField(Messages.message("common.newValue"));
        newValueTextField.setWidth(FIELD_WIDTH);
        mainLayout.addComponent(newValueTextField);
    }

    @Override
    protected Component initBodyComponent() {
        mainLayout = new VerticalLayout();
        mainLayout.setMargin(false);
        return mainLayout;
    }

    @Override
    protected List<Button> getButtons() {
        List<Button> ret = new ArrayList<>(2);
        // The accept handler delegates to acceptChanges, which is protected so a subclass can
        // replace the whole validation flow.
        Button accept = createAcceptButton(event -> acceptChanges());
        accept.setDescription(Messages.message("common.savesNewValue"));
        ret.add(accept);
        Button cancelButton = createCancelButton();
        cancelButton.setDescription(Messages.message("common.undoesChanges"));
        cancelButton.addClickListener(event -> cancelChanges());
        ret.add(cancelButton);
        return ret;
    }

    private void cancelChanges() {
        close();
    }

    protected void acceptChanges() {
        String newValue = newValueTextField.getValue();

        // Blank input (null, empty or whitespace only) and input equal to the previous value both
        // land here and get the same "values must differ" message. For example, a previous value
        // "ABC" with a new "ABC" or "  " closes the dialog without any change.
        if (isNewCodeInvalidInOtherValidators(newValue, initialValue)) {
            Notification.show(
                    Messages.validationMessage("validationError"),
                    Messages.validationMessage("common.newAndPreviousValuesMustDiffer"),
                    Notification.Type.ERROR_MESSAGE);
            close();
            return;
        }

        try {
            ParFunValidator.checkCode(newValue);
        } catch (ValidationException e) {
            log.error("validation error:{} for new code:{}", e.getMessage(), newValue);
            // Unlike the first check, this path returns without closing, so the user sees the
            // validator's message on the field and can correct the code.
            newValueTextField.setComponentError(new UserError(e.getMessage()));
            return;
        }


        ExistenceStatus status = existingGroupElementProvider.getStatus(newValue);
        if (status.isExist()) {
            // For an existing code the decision is left to the subclass, which receives the region
            // version the provider found.
            askForConfirmation(newValue, status.getRegionVersion());
        } else {
            changeCode();
        }

        // Reached after both branches, so this dialog closes whether the change was applied or
        // handed to askForConfirmation.
        close();
    }


    protected void changeCode() {
        // With no listener nothing is reported; otherwise the field's current text is read again
        // and sent as a ValueTypeEnum.ROW change.
        if(changeListener != null) {
            changeListener.valueChanged(newValueTextField.getValue(), ValueTypeEnum.ROW);
            close();
        }
    }

    private boolean isNewCodeInvalidInOtherValidators(String newCode, String previousCode) {
        return StringUtils.isBlank(newCode) || StringUtils.equals(newCode, previousCode);
    }

    protected abstract void askForConfirmation(String newCode, RegionVersionDto regionVersion);
}
