/*
 * Checks a parameter or function code given as a String against three rules: allowed characters, a
 * 200-character limit, and a prefix rule from CellValuePrefixValidator. Every rule runs, and each
 * failure adds its own global error with a localized message. One code can therefore collect up to
 * three errors.
 */
package pl.dormezo.mpp.mp.api.dto;

import pl.dormezo.mpp.utils.Messages;

import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.exports.CellValuePrefixValidator;

public class ParFunCodeValidator implements Validator {

    private static final int MAX_LENGTH = 200;

    /**
     * The bare character-class body of word characters, dot and hyphen, without brackets, so it
     * can be embedded inside a larger character class.
     */
    public static final String MAIN_PATTERN = "\\w.-";
    private static final String FULL_PATTERN = "[" + MAIN_PATTERN + "]+";
    private static final Pattern FULL_PATTERN_COMPILED = Pattern.compile(FULL_PATTERN);

    @Override
    public boolean supports(Class<?> clazz) {
        return String.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        // The cast relies on supports accepting only String.
        String code = (String) target;
        // "+" needs at least one character, so "" fails. "a b" also fails, because of the space.
        if (!FULL_PATTERN_COMPILED.matcher(code).matches()) {
            errors.reject("code", Messages.message("common.parFun.code.pattern"));
        }
        if (code.length() > MAX_LENGTH) {
            errors.reject("code", Messages.message("common.parFun.code.max.length", MAX_LENGTH));
        }
        // The prefix rule reports a failure by throwing HyperonException, which is turned into a
        // normal validation error naming the code.
        try {
            CellValuePrefixValidator.validate(code);
        } catch (HyperonException e) {
            errors.reject("code", Messages.message("export.cell-value.invalid-prefix", code));
        }
    }
}
