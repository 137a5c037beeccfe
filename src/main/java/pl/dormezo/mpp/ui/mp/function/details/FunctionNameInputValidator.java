/*
 * Adapts ParFunValidator.validateCode to Vaadin's ValidationResult for the function name field. A
 * name that passes gives ok. A ValidationException or IllegalArgumentException becomes an error
 * carrying the exception message, logged with the name as log text. Other exceptions propagate to
 * the caller.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.data.ValidationResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.utils.validation.ParFunValidator;
import pl.dormezo.mpp.utils.validation.ValidationException;

@Component
class FunctionNameInputValidator {

    private static final Logger log = LoggerFactory.getLogger(FunctionNameInputValidator.class);

    private final ParFunValidator parFunValidator;

    ValidationResult validate(final String name) {
        try {
            parFunValidator.validateCode(name);
            return ValidationResult.ok();
        } catch (ValidationException | IllegalArgumentException e) {
            log.error(name, e);
            return ValidationResult.error(e.getMessage());
        }
    }

    FunctionNameInputValidator(ParFunValidator parFunValidator) {
        this.parFunValidator = parFunValidator;
    }
}
