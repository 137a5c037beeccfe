/*
 * Wraps one input-level error so it can be shown as an inspection issue. The level code is the
 * position, and a fixed message key captions it. The result type is always ERROR, whatever the
 * message says.
 */
package pl.dormezo.mpp.mp.service.sonar.parameters;

import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.sonar.SonarValidationMessage;

/** An error found in an input level of a parameter; the position is the level code. */
public class InputLevelsValidationMessage implements SonarValidationMessage {

    private final String code;
    private final String message;

    public InputLevelsValidationMessage(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getPosition() {
        return code;
    }

    @Override
    public String getPositionTypeMessageKey() {
        return "global.search.element.parameter_level_code";
    }

    @Override
    public String getValidationResult() {
        return ValidationMessageType.ERROR.toString();
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * The type is printed through ValidationMessageType's own string form, the same text
     * getValidationResult returns. Two spaces separate the code from the message.
     */
    @Override
    public String toString() {
        return "[" + ValidationMessageType.ERROR + "] " + code + "  " + message;
    }
}
