package pl.dormezo.mpp.ui.extension.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Immutable result of validating extension details: ok, or an error with its messages.
 */
public final class ValidationResult {
    private final boolean ok;
    private final List<String> messages;

    private ValidationResult(boolean ok, List<String> messages) {
        this.ok = ok;
        this.messages = Collections.unmodifiableList(messages);
    }

    public static ValidationResult createOkResult() {
        return new ValidationResult(true, Collections.emptyList());
    }

    public static ValidationResult createErrorResult() {
        return new ValidationResult(false, Collections.emptyList());
    }

    /**
     * Returns a new result of the same kind with the message appended.
     */
    public ValidationResult withMessage(String message) {
        return withMessages(Collections.singletonList(message));
    }

    public ValidationResult withMessages(Collection<String> newMessages) {
        List<String> all = new ArrayList<>(messages);
        all.addAll(newMessages);
        return new ValidationResult(ok, all);
    }

    public boolean isOk() {
        return ok;
    }

    public List<String> getMessages() {
        return messages;
    }
}
