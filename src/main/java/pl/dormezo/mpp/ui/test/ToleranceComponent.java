/*
 * Lays out a verification-type combo box next to a tolerance text field. Choosing a type enables
 * the field only when VerificationType.isToleranceActive accepts that type; otherwise the field is
 * disabled and cleared. A Binder attaches a validator that rejects non-blank text which
 * BigDecimalValidator refuses, and isValidTolerance runs it. getSimulationTolerance combines the
 * selected type with the parsed text, or returns null.
 */
package pl.dormezo.mpp.ui.test;

import com.vaadin.data.Binder;
import com.vaadin.data.ValidationResult;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.service.test.SimulationTolerance;
import pl.dormezo.mpp.mp.service.test.TestElementReaderWriterConfig;
import pl.dormezo.mpp.mp.service.test.VerificationType;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.BigDecimalValidator;

/**
 * Component for active verification configuration.
 *
 */
public class ToleranceComponent extends CustomComponent {

    private static final long serialVersionUID = -1690089043099668298L;

    /**
     * Resolved once, when the class is loaded.
     */
    private static final String MESSAGE_ERROR_FOR_INVALID_VALUE = Messages.validationMessage("common.notNumber");

    private HorizontalLayout verifyLayout;
    private ComboBox<VerificationType> verificationType;
    private TextField toleranceField;
    /**
     * Holds the only binding, the tolerance field, so validating the binder checks just that text.
     */
    private Binder<TestElementReaderWriterConfig> binder = new Binder<>();

    public ToleranceComponent() {
        createComponent();
        setCompositionRoot(verifyLayout);
    }

    private void createComponent() {
        verifyLayout = new HorizontalLayout();

        createComboBoxForResultVerification();
        verifyLayout.addComponent(verificationType);
        verifyLayout.setComponentAlignment(verificationType, Alignment.TOP_LEFT);

        toleranceField = new TextField();
        validateTextFieldForResultVerification();
        // The field starts disabled, because the default value set on the combo happens before its
        // listener exists and so never enables it.
        toleranceField.setEnabled(false);

        verifyLayout.addComponent(toleranceField);
        verifyLayout.setComponentAlignment(toleranceField, Alignment.TOP_LEFT);
    }

    private void validateTextFieldForResultVerification() {
        // The empty-string null representation maps an empty field to a null tolerance and a null
        // tolerance back to empty text.
        binder.forField(toleranceField)
                .withNullRepresentation("")
                .withValidator((value, valueContext) -> getValidationResult(value))
                .bind(
                        config -> config.getTolerance(),
                        (config, tolerance) -> config.setTolerance(tolerance)
                );
    }

    private ValidationResult getValidationResult(String value) {
        // Blank text such as "" or "  " passes, and any other text passes only if
        // BigDecimalValidator.isValid accepts it, so "abc" gives the not-a-number error.
        return StringUtils.isNotBlank(value) && !BigDecimalValidator.isValid(value)
                ? ValidationResult.error(MESSAGE_ERROR_FOR_INVALID_VALUE)
                : ValidationResult.ok();
    }

    private void createComboBoxForResultVerification() {
        verificationType = new ComboBox<>();
        verificationType.setWidth(200, Sizeable.Unit.PIXELS);
        // The user cannot clear the selection, so a type is always chosen from the UI.
        verificationType.setEmptySelectionAllowed(false);
        verificationType.setItems(VerificationType.values());
        verificationType.setItemCaptionGenerator(Messages::enumMessage);
        verificationType.setValue(VerificationType.NO_TOLERANCE);
        // The listener is added after the default is set, so it reacts only to later changes.
        verificationType.addValueChangeListener(valueChangeEvent -> resultVerificationAction());
    }

    private void resultVerificationAction() {
        VerificationType type = verificationType.getValue();
        if (VerificationType.isToleranceActive(type)) {
            toleranceField.setEnabled(true);
        } else {
            toleranceField.setEnabled(false);
            // Clearing leaves blank text, so validation passes and getSimulationTolerance returns
            // null for types without tolerance.
            toleranceField.setValue("");
        }
    }

    /**
     * Checks if there is validation error on tolerance field
     *
     * @return true if there are no validation errors
     */
    public boolean isValidTolerance() {
        return binder.validate().isOk();
    }

    /**
     * Checks if is verification active for test configuration
     *
     * @return true if there is active verification type
     */
    public boolean isVerificationActive() {
        // Any type other than NONE counts as active, including NO_TOLERANCE.
        return verificationType.getValue() != VerificationType.NONE;
    }

    /**
     * @return {@link SimulationTolerance}
     */
    public SimulationTolerance getSimulationTolerance() {
        // The result is null unless the selected type is tolerance-active and the text is
        // non-blank. For example, a tolerance type with "0.5" gives a SimulationTolerance holding
        // the parsed 0.5 and that type.
        return isToleranceActiveAndNotBlank() ? createNewSimulationTolerance() : null;
    }

    private boolean isToleranceActiveAndNotBlank() {
        return VerificationType.isToleranceActive(verificationType.getValue()) && StringUtils.isNotBlank(toleranceField.getValue());
    }

    private SimulationTolerance createNewSimulationTolerance() {
        return new SimulationTolerance(BigDecimalValidator.parse(toleranceField.getValue()), verificationType.getValue());
    }

    public void setVerificationType(VerificationType verificationType) {
        // A changed value fires the combo listener, which enables or clears the tolerance field to
        // match.
        this.verificationType.setValue(verificationType);
    }

    public void setToleranceField(String tolerance) {
        // Null is turned into empty text, which the binder reads back as a null tolerance.
        this.toleranceField.setValue(tolerance != null ? tolerance : "");
    }

    VerificationType getVerificationType() {
        return verificationType.getValue();
    }

    String getTolerance() {
        return toleranceField.getValue();
    }

    public boolean isFiled() {
        // With one argument, isNoneBlank is true only when the tolerance text has a non-whitespace
        // character, whatever the selected type.
        return StringUtils.isNoneBlank(getTolerance());
    }
}
