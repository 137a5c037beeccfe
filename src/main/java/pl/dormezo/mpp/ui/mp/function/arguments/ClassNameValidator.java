/*
 * Validates a grid row's class name only while that row's dto has type SPECIFIED_CLASS or
 * EXTERNAL_CLASS; for any other type every value passes. The type is read from the dto on each
 * call, not captured at construction, so the result follows later type changes. In the checked
 * case the value must be non-empty and at most MAX_LENGTH characters.
 */
package pl.dormezo.mpp.ui.mp.function.arguments;

import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueContext;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.ui.Messages;

class ClassNameValidator implements Validator<String> {

    /**
     * Inclusive limit: a 200-character name passes, and a 201-character name fails with a message
     * that carries the limit.
     */
    private static final int MAX_LENGTH = 200;
    private final ArgumentGridDto dto;

    ClassNameValidator(ArgumentGridDto dto) {
        this.dto = dto;
    }

    @Override
    public ValidationResult apply(String argument, ValueContext valueContext) {
        if (isDataTypeWithArgument()) {
            // StringUtils.isEmpty is true for null and "", so a name of only spaces counts as
            // present.
            if (StringUtils.isEmpty(argument)) {
                return ValidationResult.error(Messages.message("parametrization.functions.validation.arguments.class.notNull"));
            } else if (argument.length() > MAX_LENGTH) {
                return ValidationResult.error(
                        Messages.message("parametrization.functions.validation.arguments.class.max.length",
                                MAX_LENGTH));
            } else {
                return ValidationResult.ok();
            }
        } else {
            return ValidationResult.ok();
        }
    }

    private boolean isDataTypeWithArgument() {
        return dto.getDataType() == FunctionArgumentDataType.SPECIFIED_CLASS
                || dto.getDataType() == FunctionArgumentDataType.EXTERNAL_CLASS;
    }
}
