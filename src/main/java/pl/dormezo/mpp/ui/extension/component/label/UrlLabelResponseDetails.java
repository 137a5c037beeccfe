/*
 * Holds the color of one label response value: resolve takes only the color property, and validate
 * requires it to be set.
 */
package pl.dormezo.mpp.ui.extension.component.label;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;

/**
 * How a label shows one response value, e.g. "response.OK.color=green".
 */
@Getter
@EqualsAndHashCode
public class UrlLabelResponseDetails {
    private static final String COLOR = "color";

    private String color;

    /**
     * E.g. resolve("color", "green") stores green and returns true; a later color overwrites it,
     * and any other property returns false.
     */
    boolean resolve(String property, String value) {
        if (!COLOR.equals(property)) {
            return false;
        }
        color = value;
        return true;
    }

    ValidationResult validate() {
        return StringUtils.isEmpty(color) ?
                ValidationResult.createErrorResult().withMessage("response color must be specified") :
                ValidationResult.createOkResult();
    }
}
