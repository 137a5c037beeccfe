/*
 * Checks one edited argument row, given as a map of string fields, against the names of all
 * arguments of a function. It records errors for a blank name, a name held by another argument id,
 * or a name that starts with a digit. Each error is rejected under the code "name" with a
 * localized default message.
 */
package pl.dormezo.mpp.utils.validation;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.helper.StrUtil;

import java.util.Map;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class ArgumentGridValidator implements Validator {

    private static final String ARGUMENT_ID = "argumentId";
    private static final String ARGUMENT_NAME = "argumentName";

    private Map<Integer, String> mapWithAllArguments;

    public ArgumentGridValidator(Map<Integer, String> mapWithAllArguments) {
        this.mapWithAllArguments = mapWithAllArguments;
    }

    @Override
    public boolean supports(Class<?> aClass) {
        return false;
    }

    @Override
    public void validate(Object target, Errors errors) {

        if (target instanceof Map) {

            Map<String, String> mapToValidate = (Map<String, String>) target;

            // Integer.parseInt throws NumberFormatException when argumentId is missing or not
            // numeric.
            int argumentId = Integer.parseInt(mapToValidate.get(ARGUMENT_ID));
            String argumentName = mapToValidate.get(ARGUMENT_NAME);
            if (StrUtil.isBlank(argumentName)) {
                errors.reject("name", Messages.message("parametrization.functions.validation.arguments.empty.name"));
                // Returning early keeps the later checks from calling charAt(0) on an empty name.
                return;
            }
            if (isNameNotUnique(argumentId, argumentName)) {
                errors.reject("name", Messages.message("parametrization.functions.validation.arguments.not.unique.name"));
            }
            if (nameStartsWithDigit(argumentName)) {
                errors.reject("name", Messages.message("parametrization.functions.validation.arguments.name.starts.with.digit"));
            }
        } else {
            throw new IllegalArgumentException("Exception from " + ArgumentGridValidator.class + ". Given target object is not a Map.");
        }
    }

    /**
     * The argument's own id is skipped and matching is case-sensitive. For example, with
     * {1:"rate", 2:"age"}, id 2 named "rate" is a duplicate, while id 1 named "rate" is not.
     */
    private boolean isNameNotUnique(int argumentId, String argumentName) {
        for (Map.Entry<Integer,String> entry : mapWithAllArguments.entrySet()) {
            if (entry.getKey() != argumentId) {
                if (argumentName.equals(entry.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean nameStartsWithDigit(String argumentName) {
        return Character.isDigit(argumentName.charAt(0));
    }
}
