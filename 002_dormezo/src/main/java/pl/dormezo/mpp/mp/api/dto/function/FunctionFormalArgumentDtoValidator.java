/*
 * Spring validator for a single FunctionFormalArgumentDto, registered as a component so other
 * validators can inject it. It rejects a blank name, and a SPECIFIED_CLASS argument that has no
 * class name. Message texts from Messages serve as the error codes, and the argument id is passed
 * as the error argument.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import pl.dormezo.mpp.utils.Messages;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;

@Component
public class FunctionFormalArgumentDtoValidator implements Validator {

    @Override
    public boolean supports(Class<?> aClass) {
        return FunctionFormalArgumentDto.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        Objects.requireNonNull(o);
        Objects.requireNonNull(errors);

        FunctionFormalArgumentDto formalArgumentDto = (FunctionFormalArgumentDto) o;

        // Rejects null, empty and whitespace-only names.
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "name", Messages.message("function.validation.argument.empty.name"), new Object[]{formalArgumentDto.getId()}, null);
        FunctionArgumentDataType dataType = formalArgumentDto.getDataType();
        // A null data type passes this check. So does a non-empty class name that cannot be
        // loaded.
        if (FunctionArgumentDataType.SPECIFIED_CLASS.equals(dataType) && StringUtils.isEmpty(formalArgumentDto.getSpecifiedClassCanonicalName())) {
            errors.rejectValue("specifiedClassCanonicalName",
                    Messages.message("function.validation.argument.empty.className",
                            new Object[]{Messages.enumMessage(FunctionArgumentDataType.SPECIFIED_CLASS)}),
                    new Object[]{formalArgumentDto.getId()},
                    null);
        }
    }
}
