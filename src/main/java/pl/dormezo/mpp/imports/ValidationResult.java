/*
 * Collects validation messages in insertion order and keeps one pass/fail status derived from
 * their types. Any message whose type is not INFO switches the status to ERROR, and nothing
 * switches it back, so a single WARN also makes the result invalid. getMessage joins the texts of
 * messages of the chosen types, each followed by the given separator.
 */
package pl.dormezo.mpp.imports;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.mp.service.function.ValidationMessageType;

@ToString
public class ValidationResult {
    private Collection<ValidationMessage> messages = new LinkedList<>();

    private Status status = Status.OK;

    public void addValidationMessage(ValidationMessageType messageType, String message) {
        addValidationMessage(new ValidationMessage(messageType, message));
    }

    public void addValidationMessage(ValidationMessage validationMessage) {
        // The status is updated before the message is stored; a null type is not INFO, so it also
        // marks the result invalid.
        setStatus(validationMessage.getType());
        messages.add(validationMessage);
    }

    /**
     * One-way transition: for example INFO, then WARN, then INFO leaves the status at ERROR,
     * because nothing here sets it back to OK.
     */
    private void setStatus(ValidationMessageType messageType) {
        if (ValidationMessageType.INFO != messageType) {
            status = Status.ERROR;
        }
    }

    public boolean isValid() {
        return status == Status.OK;
    }

    public boolean isNotValid() {
        return !isValid();
    }

    /**
     * Returns the field itself, so messages added through this collection do not pass through
     * setStatus.
     */
    public Collection<ValidationMessage> getMessages() {
        return messages;
    }

    public String getMessage(ValidationMessageType messageType, String lineSeparator) {
        return getMessage(EnumSet.of(messageType), lineSeparator);
    }

    /**
     * Every matching message is followed by the separator, including the last. For example, two
     * ERROR messages "a" and "b" with "\n" give "a\nb\n", and no match gives an empty string.
     */
    public String getMessage(Set<ValidationMessageType> messageTypes, String lineSeparator) {
        StringBuilder sb = new StringBuilder();
        for (ValidationMessage message : messages) {
            if (messageTypes.contains(message.getType())) {
                sb.append(message.getMessage()).append(lineSeparator);
            }
        }
        return sb.toString();
    }


    @Getter
    @ToString
    public static class ValidationMessage {
        private ValidationMessageType type;

        private String message;

        /**
         * The constructor is private, so outside code builds messages only through the error, info
         * and warn factories or through the outer addValidationMessage(type, text).
         */
        private ValidationMessage(ValidationMessageType type, String message) {
            this.type = type;
            this.message = message;
        }

        public static ValidationMessage error(String message) {
            return new ValidationMessage(ValidationMessageType.ERROR, message);
        }

        public static ValidationMessage info(String message) {
            return new ValidationMessage(ValidationMessageType.INFO, message);
        }

        public static ValidationMessage warn(String message) {
            return new ValidationMessage(ValidationMessageType.WARN, message);
        }
    }

    private enum Status {
        OK,
        ERROR
    }
}
