/*
 * Shares message keys and small helpers for the domain validators, through static members only.
 */
package pl.dormezo.mpp.mp.api.dto.domain.validator;

import pl.dormezo.mpp.utils.Messages;

import org.apache.commons.lang3.StringUtils;

public final class ValidationUtilities {

    public static final String NOT_NULL_MESSAGE = "common.notNull";
    public static final String NOT_BLANK_MESSAGE = "common.notBlank";
    
    public static final String INCORRECT_CODE_LENGTH_MESSAGE_KEY = "common.incorrect.code.length";
    public static final String INCORRECT_NAME_LENGTH_MESSAGE_KEY = "common.incorrect.name.length";
    public static final String INCORRECT_CODE_CHARACTER_MESSAGE_KEY = "common.incorrectCodeCharacter";
    
    private ValidationUtilities() {
        // Throwing blocks instantiation even through reflection.
        throw new UnsupportedOperationException();
    }

    public static boolean isEmptyCode(String code) {
        // Null, empty and whitespace-only codes all count as empty.
        return StringUtils.isBlank(code);
    }

    public static String getEmptyCodeMessage(String codeName) {
        // The field's display name fills the argument of the not-null message.
        return Messages.message(NOT_NULL_MESSAGE, new Object[]{codeName});
    }
    
}
