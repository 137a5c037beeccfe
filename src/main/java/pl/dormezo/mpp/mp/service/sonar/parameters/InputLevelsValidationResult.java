/*
 * Collects the validation messages for one set of input levels, together with a total of levels
 * checked that is set separately. addError appends each message in call order and keeps
 * duplicates. The issue count is the number of stored messages, and ParameterReport adds both
 * figures into its running totals.
 */
package pl.dormezo.mpp.mp.service.sonar.parameters;

import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.List;

public class InputLevelsValidationResult {
    private int inputLevelsTotal;
    private List<InputLevelsValidationMessage> messages = new ArrayList<>();

    /**
     * The argument order is swapped on the way in: the message comes first here, but the code is
     * passed first to the InputLevelsValidationMessage constructor.
     */
    public void addError(String message, String code) {
        this.messages.add(new InputLevelsValidationMessage(code, message));
    }

    public int getIssuesCount() {
        return this.messages.size();
    }

    public InputLevelsValidationMessage getMessage(int index) {
        return this.messages.get(index);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(InputLevelsValidationResult.class.getSimpleName());
        sb.append('[');
        // Skipped when there are no messages, so an error-free result prints as
        // "InputLevelsValidationResult[]".
        if (!this.messages.isEmpty()) {
            sb.append(Printer.print(this.messages, "messages"));
        }

        sb.append(']');
        return sb.toString();
    }

    public int getInputLevelsTotal() {
        return this.inputLevelsTotal;
    }

    public List<InputLevelsValidationMessage> getMessages() {
        return this.messages;
    }

    public void setInputLevelsTotal(int inputLevelsTotal) {
        this.inputLevelsTotal = inputLevelsTotal;
    }
}
