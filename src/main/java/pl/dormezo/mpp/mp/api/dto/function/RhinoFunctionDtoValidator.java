/*
 * Validates a RhinoFunctionDto: the function must declare at least one argument, and each argument
 * is checked by the shared FunctionFormalArgumentDtoValidator. Each argument's errors are
 * collected in a separate binding and then re-reported against the function's arguments property.
 * Each error keeps its code and arguments, but the report no longer shows which argument field
 * failed.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import pl.dormezo.mpp.utils.Messages;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ValidationUtils;

@Component
public class RhinoFunctionDtoValidator implements FunctionImplValidator {

    /**
     * Injected argument validator, the same component that checks arguments on their own.
     */
    @Autowired
    private FunctionFormalArgumentDtoValidator functionFormalArgumentDtoValidator;

    @Override
    public boolean supports(Class<?> aClass) {
        return RhinoFunctionDto.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        Objects.requireNonNull(o);
        Objects.requireNonNull(errors);

        RhinoFunctionDto dto = (RhinoFunctionDto) o;
        final List<FunctionFormalArgumentDto> arguments = dto.getArguments();
        // An empty list is reported once and no argument checks run. The list must be non-null, or
        // this line throws.
        if (arguments.isEmpty()) {
            errors.rejectValue(RhinoFunctionDto.PROPERTIES.ARGUMENTS, Messages.message("function.validation.arguments.empty"), new Object[]{dto.getId()}, null);
        } else {
            for (FunctionFormalArgumentDto argument : arguments) {
                validateArgument(argument, errors);
            }
        }
    }

    private void validateArgument(FunctionFormalArgumentDto argument, Errors errors) {
        // A fresh BindException per argument keeps field paths such as name relative to that
        // argument, so errors from different arguments do not mix.
        final BindException argumentErrors = new BindException(argument, "argument");
        ValidationUtils.invokeValidator(functionFormalArgumentDtoValidator, argument, argumentErrors);

        // Only field errors are copied. Each one is re-reported on arguments with its original
        // code and arguments and no default message.
        for (FieldError fieldError : argumentErrors.getFieldErrors()) {
            errors.rejectValue(
                    RhinoFunctionDto.PROPERTIES.ARGUMENTS,
                    fieldError.getCode(),
                    fieldError.getArguments(),
                    null
            );
        }
    }
}
