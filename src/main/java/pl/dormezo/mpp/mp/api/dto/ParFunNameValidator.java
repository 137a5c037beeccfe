/*
 * Checks a name against the same character and 200-character rules as codes, but stops at the
 * first failure. Length is checked only when the pattern matches, so at most one error is added.
 * No prefix rule is applied.
 */
package pl.dormezo.mpp.mp.api.dto;

import pl.dormezo.mpp.utils.Messages;

import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class ParFunNameValidator implements Validator {

    private static final int MAX_LENGTH = 200;
    private static final String FULL_PATTERN = "[\\w.-]+";

    @Override
    public boolean supports(Class<?> clazz) {
        return String.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        String code = (String) target;
        // Pattern.matches compiles the expression on every call. For example, a 201-character name
        // of letters fails only the length check.
        if (!Pattern.matches(FULL_PATTERN, code))
            errors.reject("code", Messages.message("common.parFun.name.pattern"));
        else if (code.length() > MAX_LENGTH)
            errors.reject("code", Messages.message("common.parFun.name.max.length", MAX_LENGTH));
    }
}
