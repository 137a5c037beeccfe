/*
 * Checks a DomainElementBasicDto for a present code of at most 100 characters from a limited set
 * and a present name of at most 255 characters. Each failure is recorded on the Spring Errors
 * object instead of being thrown. The static code checks can be used without an instance.
 */
package pl.dormezo.mpp.mp.api.dto.domain.validator;

import pl.dormezo.mpp.utils.Messages;

import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;

@Deprecated
public class DomainElementValidator implements Validator {

    /**
     * Allows letters, digits, underscore, dot, hyphen and plus; matches() needs the whole code to
     * fit, so "abc-1.2" passes and "a b" fails.
     */
    private static final String CODE_REGEX = "[\\w.\\-_+]+";

    private static final Pattern CODE_PATTERN = Pattern.compile(CODE_REGEX);

    @Override
    public boolean supports(Class<?> clazz) {
        // Exact class match, so subclasses are not supported.
        return DomainElementBasicDto.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        String nameCode = Messages.message("domainElement.code");
        String nameDesc = Messages.message("domainElement.name");

        // Spring's rejectIfEmpty flags only null or ""; whitespace-only codes pass here and are
        // caught by isEmptyCode below.
        ValidationUtils.rejectIfEmpty(errors, "code", ValidationUtilities.NOT_NULL_MESSAGE,
                ValidationUtilities.getEmptyCodeMessage(nameCode));
        ValidationUtils.rejectIfEmpty(errors, "name", ValidationUtilities.NOT_NULL_MESSAGE,
                ValidationUtilities.getEmptyCodeMessage(nameDesc));

        DomainElementBasicDto dto = (DomainElementBasicDto) target;

        if (dto.getCode() != null && dto.getCode().length() > 100) {
            // The formatted message, with the range 1 to 100, is passed as the error code.
            errors.rejectValue("code",
                    Messages.message(ValidationUtilities.INCORRECT_CODE_LENGTH_MESSAGE_KEY, new Object[]{1, 100}));
        }

        // Checks add up: a null code gets this error and the one above, while "" also fails the
        // pattern, giving three errors on code.
        if (ValidationUtilities.isEmptyCode(dto.getCode())) {
            errors.rejectValue("code", "emptyCode",
                    ValidationUtilities.getEmptyCodeMessage(Messages.message("domainElement.code")));
        }

        if (isInvalidCode(dto.getCode())) {
            errors.rejectValue("code", "invalidCharacter", ValidationUtilities.INCORRECT_CODE_CHARACTER_MESSAGE_KEY);
        }

        if (dto.getName() != null && dto.getName().length() > 255) {
            errors.rejectValue("name",
                    Messages.message(ValidationUtilities.INCORRECT_NAME_LENGTH_MESSAGE_KEY, new Object[]{1, 255}));
        }
    }

    public static boolean isInvalidCode(String code) {
        // Null counts as valid here and is left to the emptiness checks.
        return code != null && !CODE_PATTERN.matcher(code).matches();
    }

    public static boolean isValidCode(String code) {
        return !isInvalidCode(code);
    }

}
