/*
 * Checks a FunctionDto by passing its implementation to every injected FunctionImplValidator that
 * supports the implementation's runtime class. Their errors are gathered in a separate
 * BindException and then re-reported on the outer "impl" field.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * Validator for functions; the implementation is checked by every supporting {@link FunctionImplValidator}.
 */
@Component
public class FunctionDtoValidator implements Validator {

    @Autowired
    private List<FunctionImplValidator> functionImplValidators;

    @Override
    public boolean supports(Class<?> aClass) {
        // Uses an exact class match, so subclasses of FunctionDto are not supported.
        return FunctionDto.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        Objects.requireNonNull(o);
        Objects.requireNonNull(errors);

        FunctionDto dto = (FunctionDto) o;
        BindException implErrors = validateFunctionImplementation(dto.getImpl());
        for (FieldError fieldError : implErrors.getFieldErrors()) {
            // Each nested error keeps its code and arguments, but its field name is dropped and it
            // gets no default message.
            errors.rejectValue("impl", fieldError.getCode(), fieldError.getArguments(), null);
        }
    }

    private BindException validateFunctionImplementation(FunctionImplDto impl) {
        BindException errors = new BindException(impl, "functionImpl");
        for (FunctionImplValidator functionImplValidator : functionImplValidators) {
            // Several validators may apply to one implementation. If none applies, no errors are
            // returned.
            if (functionImplValidator.supports(impl.getClass())) {
                ValidationUtils.invokeValidator(functionImplValidator, impl, errors);
            }
        }
        return errors;
    }
}
