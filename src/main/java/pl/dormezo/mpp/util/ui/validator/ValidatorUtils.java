/*
 * Builds Vaadin validators for form fields, each pairing a null-or-empty check with the localized
 * "common.notNull" message, into which the given field is passed as the argument.
 */
package pl.dormezo.mpp.util.ui.validator;

import com.vaadin.data.Validator;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.utils.Messages;

public final class ValidatorUtils {

    private ValidatorUtils() {
        // Throwing here stops instantiation even through reflection, so only the static factory
        // methods are used.
        throw new IllegalStateException("utility class");
    }

    public static Validator<? super String> createNotEmptyTextFieldValidator(String field) {
        // Rejects null and "" but accepts whitespace-only text.
        return Validator.from(StringUtils::isNotEmpty, Messages.message("common.notNull", field));
    }

    public static Validator<? super Integer> createNotNullIntegerValidator(Object field) {
        // Rejects only null; zero and negative values pass.
        return Validator.from(Objects::nonNull, Messages.message("common.notNull", field));
    }
}
