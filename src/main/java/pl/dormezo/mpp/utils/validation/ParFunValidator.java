/*
 * Runs the parametrization-function code and name validators on a string and turns a failure into
 * a ValidationException. The instance methods delegate to the static ones, so both entry points
 * behave the same. Only the first error's default message reaches the exception.
 */
package pl.dormezo.mpp.utils.validation;

import javax.validation.constraints.NotNull;

import org.springframework.stereotype.Component;
import org.springframework.validation.BindException;

import pl.dormezo.mpp.mp.api.dto.ParFunCodeValidator;
import pl.dormezo.mpp.mp.api.dto.ParFunNameValidator;

@Component
public class ParFunValidator {

    public void validateName(@NotNull String code) throws ValidationException {
        checkName(code);
    }

    public void validateCode(@NotNull String code) throws ValidationException {
        checkCode(code);
    }

    public static void checkCode(@NotNull String code) throws ValidationException {
        // The code string is the BindException's target, under the object name "code".
        BindException errors = new BindException(code, "code");

        ParFunCodeValidator codeValidator = new ParFunCodeValidator();
        codeValidator.validate(code, errors);

        if (errors.hasErrors()) {
            throw new ValidationException(errors.getAllErrors().get(0).getDefaultMessage());
        }
    }

    public static void checkName(@NotNull String code) throws ValidationException {
        BindException errors = new BindException(code, "code");

        ParFunNameValidator nameValidator = new ParFunNameValidator();
        nameValidator.validate(code, errors);

        if (errors.hasErrors()) {
            throw new ValidationException(errors.getAllErrors().get(0).getDefaultMessage());
        }
    }

}
