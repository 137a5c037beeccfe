/*
 * Decides whether the function being edited may be saved, reporting each failure to the user and
 * returning false. Checks run in order and stop at the first failing stage: the arguments
 * component, then the Vaadin binder's field validation, then a Sonar report together with the
 * FunctionDtoValidator rules on the bound bean. All collaborators come from the value holder given
 * to the constructor. Any exception thrown during the checks is logged, shown as an error
 * notification and treated as invalid.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.data.Binder;
import com.vaadin.data.BindingValidationStatus;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BindException;
import org.vaadin.aceeditor.AceEditor;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDtoValidator;
import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;
import pl.dormezo.mpp.mp.service.sonar.SonarService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.function.arguments.FunctionArgumentsComponent;

final class FunctionEditValidator {

    private static final Logger log = LoggerFactory.getLogger(FunctionEditValidator.class);
    private static final String INCORRECT_DATA_MESSAGE = "common.validation.error";
    private final FunctionArgumentsComponent args;
    private final Binder<FunctionDto> binder;
    private final FunctionDtoValidator functionDtoValidator;
    private final SonarService sonarService;
    private ValidationReportPopups editPopups;

    FunctionEditValidator(FunctionEditValueHolder valueHolder) {
        this.args = valueHolder.getArgs();
        this.binder = valueHolder.getBinder();
        this.functionDtoValidator = valueHolder.getFunctionDtoValidator();
        this.sonarService = valueHolder.getSonarService();
        this.editPopups = valueHolder.getEditPopups();
    }

    boolean isValid() {
        return validateFunction();
    }

    private boolean validateFunction() {
        // Catching every exception here means a failing Sonar call or validator yields false with
        // an error notification, instead of propagating to the caller of isValid.
        try {
            if (!args.isValid()) {
                return false;
            }

            return isFunctionValid();
        } catch (Exception e) {
            log.error("Error while saving function", e);
            Notification.show(Messages.message("common.errorOccurred"), e.getMessage(), Notification.Type.ERROR_MESSAGE);
            return false;
        }
    }

    private boolean isFunctionValid() {
        if (!binder.isValid()) {
            return notifyAboutBinderError();
        }
        return validateFunctionAndSetValidationResult();
    }

    /**
     * Only the first field error is reported, so a user with several invalid fields sees them one
     * at a time; this runs only after binder.isValid returned false.
     */
    private boolean notifyAboutBinderError() {
        List<BindingValidationStatus<?>> fieldValidationErrors = binder.validate().getFieldValidationErrors();
        return createProperErrorNotify(fieldValidationErrors.get(0));
    }

    private boolean createProperErrorNotify(BindingValidationStatus<?> fieldValidationError) {
        // A text field shows its own validation message, or the generic incorrect-data text if it
        // has none. An invalid AceEditor opens a confirmation box about an empty body, and any
        // other field gets the generic warning. Every branch returns false.
        if (fieldValidationError.getField() instanceof TextField) {
            Notification.show(fieldValidationError.getMessage().orElse(Messages.message(INCORRECT_DATA_MESSAGE)), Notification.Type.WARNING_MESSAGE);
            return false;
        } else if (fieldValidationError.getField() instanceof AceEditor) {
            editPopups.createFunctionBodyValidationConfirmBox(Messages.message("parametrization.functions.validation.empty.body.question"));
            return false;
        } else {
            return canNotSaveFunctionNotify();
        }
    }

    private boolean canNotSaveFunctionNotify() {
        log.debug("validation error");
        Notification.show(Messages.message(INCORRECT_DATA_MESSAGE), Notification.Type.WARNING_MESSAGE);
        return false;
    }

    private boolean validateFunctionAndSetValidationResult() {
        // The Sonar report and the DTO validation both run before either result is checked, so the
        // popup receives both outcomes together even when only one failed.
        FunctionDto bean = getBoundedFunction();
        SonarReportResult report = sonarService.createFunctionReport(bean);
        BindException errors = validateFunction(bean);

        if (!report.isSuccess() || errors.hasErrors()) {
            editPopups.createFunctionValidationReportComponent().accept(report, errors);
            return false;
        }
        return true;
    }

    private FunctionDto getBoundedFunction() {
        return binder.getBean();
    }

    private BindException validateFunction(FunctionDto bean) {
        // Collects validator errors against the bean under the object name functionDto; no errors
        // means the bean passed.
        BindException errors = new BindException(bean, "functionDto");
        functionDtoValidator.validate(bean, errors);
        return errors;
    }
}
