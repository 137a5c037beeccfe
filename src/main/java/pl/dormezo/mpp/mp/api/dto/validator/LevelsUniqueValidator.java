/*
 * Checks a ParameterDto by passing every input level code and then every output level code through
 * one shared pair of sets, and records rejections on the given Errors. getMessage reads those
 * rejections back and joins their error codes.
 */
package pl.dormezo.mpp.mp.api.dto.validator;

import java.util.HashSet;
import java.util.Set;

import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Level codes must be unique among the input and output levels of a parameter; each duplicated code is rejected
 * once, with the code as the error code.
 */
public class LevelsUniqueValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        return ParameterDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        // Any target other than a ParameterDto fails here with ClassCastException.
        ParameterDto parameter = (ParameterDto) target;
        // Both loops share codes, so a code used by one input level and one output level counts as
        // duplicated and is rejected on outputLevels.
        Set<String> codes = new HashSet<>();
        Set<String> duplicated = new HashSet<>();
        for (InputLevelDto level : parameter.getInputLevels()) {
            check(level.getCode(), codes, duplicated, "inputLevels", errors);
        }
        for (OutputLevelDto level : parameter.getOutputLevels()) {
            check(level.getCode(), codes, duplicated, "outputLevels", errors);
        }
    }

    private void check(String code, Set<String> codes, Set<String> duplicated, String field, Errors errors) {
        // For codes A, A, A, the second A fails codes.add and enters duplicated, so it is
        // rejected; the third fails duplicated.add and is not rejected. Null codes are skipped.
        if (code != null && !codes.add(code) && duplicated.add(code)) {
            errors.rejectValue(field, code);
        }
    }

    /** The duplicated codes joined with ",". */
    public String getMessage(Errors errors) {
        StringBuilder message = new StringBuilder();
        // Reads every field error in errors, including any added by other validators on the same
        // object.
        for (FieldError error : errors.getFieldErrors()) {
            if (message.length() > 0) {
                message.append(",");
            }
            message.append(error.getCode());
        }
        return message.toString();
    }
}
