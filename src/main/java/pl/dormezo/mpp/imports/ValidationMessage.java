/*
 * Adds an ERROR or WARNING status to the level and text of an XMLValidationMessage; the
 * two-argument constructor defaults to ERROR, and equality also compares the inherited fields.
 */
package pl.dormezo.mpp.imports;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A validation message of an import with its weight; without one it is an error.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ValidationMessage extends XMLValidationMessage {
    private final Status status;

    public ValidationMessage(String level, String message) {
        this(Status.ERROR, level, message);
    }

    public ValidationMessage(Status status, String level, String message) {
        super(level, message);
        this.status = status;
    }

    /**
     * A null status, passed through the three-argument constructor, makes both isError and
     * isWarning false.
     */
    public boolean isError() {
        return status == Status.ERROR;
    }

    public boolean isWarning() {
        return status == Status.WARNING;
    }

    public enum Status {
        ERROR, WARNING
    }
}
