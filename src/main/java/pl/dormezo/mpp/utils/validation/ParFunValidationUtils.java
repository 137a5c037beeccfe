/*
 * Runs ParFunCodeValidator on a code string and turns any reported error into a
 * ValidationException.
 */
package pl.dormezo.mpp.utils.validation;

import org.springframework.validation.BindException;

import pl.dormezo.mpp.mp.api.dto.ParFunCodeValidator;

public final class ParFunValidationUtils {

    private ParFunValidationUtils() {
        throw new UnsupportedOperationException();
    }

    public static void checkCode(String code) throws ValidationException {
        // BindException collects the validator's errors, with the code string as the bound target.
        final BindException errors = new BindException(code, "code");
        ParFunCodeValidator codeValidator = new ParFunCodeValidator();
        codeValidator.validate(code, errors);
        if (errors.hasErrors()) {
            // Only the first error's default message is reported; any further errors are dropped.
            throw new ValidationException(errors.getAllErrors().get(0).getDefaultMessage());
        }
    }

}
