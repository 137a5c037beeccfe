/*
 * Converts between Boolean and localised yes/no words. toModel checks yes first, then no, and
 * accepts any text Messages.multiMessage returns for that key, ignoring case; anything else throws
 * IllegalArgumentException. toDto writes the capitalised words, and a null model fails on
 * unboxing.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.utils.Messages;

import org.apache.commons.lang3.StringUtils;

public class BooleanToYesNoStringConverter extends AbstractModelConverter<Boolean, String> {
    @Override
    public Boolean toModel(String value) {
        if (isInTranslation(value, "common.yes")) {
            return true;
        }
        if (isInTranslation(value, "common.no")) {
            return false;
        }
        throw new IllegalArgumentException("Expected yes / no; got: " + value);

    }

    @Override
    public String toDto(Boolean model) {
        return model ? Messages.message("common.capital.yes") : Messages.message("common.capital.no");
    }

    private boolean isInTranslation(String value, String key) {
        for (String property : Messages.multiMessage(key)) {
            if (StringUtils.equalsIgnoreCase(property, value)) {
                return true;
            }
        }
        return false;
    }
}
