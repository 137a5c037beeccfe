/*
 * Validation message tied to a source line number, exposed through the SonarValidationMessage
 * contract as position, position-key and result strings.
 */
package pl.dormezo.mpp.mp.service.function.rhino.validator;

import lombok.Getter;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.sonar.SonarValidationMessage;

@Getter
public class FunctionValidationMessage implements SonarValidationMessage {

    /**
     * Same message key returned by every instance, whatever its line.
     */
    private static final String POSITION_DESCRIPTION_KEY = "parametrization.inspection.FunctionValidationMessage.position";

    private final ValidationMessageType type;

    private final String message;

    private final int lineNumber;

    public FunctionValidationMessage(ValidationMessageType type, String message, int lineNumber) {
        this.type = type;
        this.message = message;
        this.lineNumber = lineNumber;
    }

    @Override
    public String getPosition() {
        return "" + lineNumber;
    }


    @Override
    public String getPositionTypeMessageKey() {
        return POSITION_DESCRIPTION_KEY;
    }

    @Override
    public String getValidationResult() {
        // Result text is whatever the type's toString yields.
        return type.toString();
    }

    @Override
    public String toString() {
        return "[" + type + "] #" + lineNumber + "  " + message;
    }
}
