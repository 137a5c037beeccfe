/*
 * Spring Validator for ParameterDto that checks level definitions. Every code, label and source of
 * the input levels, and every code and label of the output levels, must pass
 * CellValuePrefixValidator. Each input level also needs a property or a level creator. Each
 * failure is registered on the inputLevels field, including those from output levels, with a
 * localized message as its error code. getMessage then joins those codes into one comma-separated
 * string.
 */
package pl.dormezo.mpp.mp.api.dto.validator;

import pl.dormezo.mpp.utils.Messages;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.exports.CellValuePrefixValidator;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public class LevelsDefinitionValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        return ParameterDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {

        ParameterDto parameter = (ParameterDto) target;

        // Each input level is checked as code, label, source, then property and level creator, so
        // its errors are recorded together.
        for (InputLevelDto level : parameter.getInputLevels()) {
            validateCellPrefix(errors, level::getCode);
            validateCellPrefix(errors, level::getLabel);
            validateCellPrefix(errors, level::getSource);
            validatePropertyAndLevelCreator(errors, level);
        }

        for (OutputLevelDto level : parameter.getOutputLevels()) {
            validateCellPrefix(errors, level::getCode);
            validateCellPrefix(errors, level::getLabel);
        }
    }

    private void validatePropertyAndLevelCreator(Errors errors, InputLevelDto level) {
        // A level is rejected only when both values are blank, meaning null, empty or whitespace
        // only.
        if (StringUtils.isBlank(level.getProperty()) && StringUtils.isBlank(level.getLevelCreator())) {
            errors.rejectValue("inputLevels", Messages.message("parametrization.parameters.import.error.noPropertyOrLevelCreator", new Object[]{level.getCode()}));
        }
    }

    /**
     * The supplier is read once for validation and again only to build the message when
     * HyperonException is thrown. Other exceptions propagate to the caller.
     */
    private void validateCellPrefix(Errors errors, Supplier<String> field) {
        try {
            CellValuePrefixValidator.validate(field.get());
        } catch (HyperonException e) {
            errors.rejectValue("inputLevels", Messages.message("export.cell-value.invalid-prefix", new Object[]{field.get()}));
        }
    }

    /**
     * Joins the codes of all field errors, skipping codes already contained in the message.
     *
     * @param errors of field errors which occurred
     * @return String message of all error codes.
     */
    public String getMessage(Errors errors) {
        StringBuilder message = new StringBuilder();
        for (FieldError error : errors.getFieldErrors()) {
            // The skip is a substring test on the text built so far. For example, codes "abc" then
            // "ab" yield just "abc".
            if (message.indexOf(error.getCode()) != -1) {
                continue;
            }

            if (message.length() > 0) {
                message.append(",");
            }

            message.append(error.getCode());
        }

        return message.toString();
    }
}
