/*
 * Accumulates validation messages in insertion order, each with a severity and a line number,
 * together with a lines-of-code count. The error flag turns true at the first error and is never
 * cleared, so callers can test it without scanning the messages.
 */
package pl.dormezo.mpp.mp.service.function;

import io.oblevik.runtime.engine.util.Printer;

import java.util.LinkedList;
import java.util.List;

import pl.dormezo.mpp.mp.service.function.rhino.validator.FunctionValidationMessage;

/**
 * Result of a single validation.
 * Can have many messages or be empty.
 */
public class ValidationResult {

    private List<FunctionValidationMessage> messages = new LinkedList<>();

    private int linesOfCode;
    /**
     * Only addError sets this flag; warnings and infos leave it false.
     */
    private boolean isError = false;

    public void addError(String message, int lineNo){
        messages.add(new FunctionValidationMessage(ValidationMessageType.ERROR, message, lineNo));
        this.isError = true;
    }
    
    public void addWarning(String message, int lineNo){
        messages.add(new FunctionValidationMessage(ValidationMessageType.WARN, message, lineNo));
    }
    
    public void addInfo(String message, int lineNo){
        messages.add(new FunctionValidationMessage(ValidationMessageType.INFO, message, lineNo));
    }
    
    /**
     * The index is in insertion order; an out-of-range index throws IndexOutOfBoundsException.
     */
    public FunctionValidationMessage getMessage(int i) {
        return messages.get(i);
    }

    /**
     * Counts messages of every severity, not only errors.
     */
    public int getIssuesCount(){
        return messages.size();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ValidationResult[");
        // An empty result prints as "ValidationResult[]".
        if (!messages.isEmpty()) {
            sb.append(Printer.print(messages, "messages"));
        }
        sb.append(']');
        return sb.toString();
    }

    public List<FunctionValidationMessage> getMessages() {
        // Returns the live list, so changes made through it alter this result.
        return messages;
    }

    public int getLinesOfCode() {
        return linesOfCode;
    }

    public boolean isError() {
        return isError;
    }

    public void setLinesOfCode(int linesOfCode) {
        this.linesOfCode = linesOfCode;
    }
}
