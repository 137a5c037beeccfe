/*
 * Spring Validator for FunctionFormalArgumentDto. It rejects a blank name, and for SPECIFIED_CLASS
 * arguments a missing or unloadable class name; other data types get no further checks. Each
 * rejection passes the resolved message text as the error code and the argument id as its
 * argument.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import pl.dormezo.mpp.utils.Messages;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;

@Component
public class FunctionFormalArgumentDtoValidator implements Validator {

    @Override
    public boolean supports(Class<?> aClass) {
        // Exact class match, so subclasses are not supported.
        return FunctionFormalArgumentDto.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        // A null object or errors fails at once with NullPointerException.
        Objects.requireNonNull(o);
        Objects.requireNonNull(errors);
        FunctionFormalArgumentDto formalArgumentDto = (FunctionFormalArgumentDto) o;
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "name",
                Messages.message("function.validation.argument.empty.name"),
                new Object[]{formalArgumentDto.getId()}, null);

        FunctionArgumentDataType dataType = formalArgumentDto.getDataType();
        // An empty class name is reported on its own field. A present one is tried through
        // getType, and a load failure is reported on dataType instead.
        if(FunctionArgumentDataType.SPECIFIED_CLASS.equals(dataType)){
            if(StringUtils.isEmpty(formalArgumentDto.getSpecifiedClassCanonicalName())){
                errors.rejectValue("specifiedClassCanonicalName" ,
                        Messages.message("function.validation.argument.empty.className",
                        new Object[]{Messages.enumMessage(FunctionArgumentDataType.SPECIFIED_CLASS)}),
                        new Object[]{formalArgumentDto.getId()}, null);
            }
            else {
                try{
                    formalArgumentDto.getType();
                }
                catch(HyperonException e){
                    errors.rejectValue("dataType", Messages.message("function.validation.argument.wrong.datatype",
                            new Object[]{formalArgumentDto.getSpecifiedClassCanonicalName()}),
                            new Object[]{formalArgumentDto.getId()}, null);
                }
            }
        }

    }
}
