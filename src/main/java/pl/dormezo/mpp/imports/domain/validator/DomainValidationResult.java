/*
 * Immutable outcome of a validation: the element count and the messages. The constructor computes
 * valid (no message reports isError) and withWarnings (some message reports isWarning) once.
 * Instances come only from the two factory methods; Lombok @Data supplies the getters, equals,
 * hashCode and toString.
 */
package pl.dormezo.mpp.imports.domain.validator;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

import pl.dormezo.mpp.imports.ValidationMessage;

/**
 * Wynik validacji
 */
@Data
public class DomainValidationResult {

    private final boolean valid;

    private final boolean withWarnings;

    private final int totalElementsCount;

    private final Set<ValidationMessage> validationMessages;

    public static DomainValidationResult createValidResult(int totalElementsCount) {
        // An empty message set yields valid true and withWarnings false.
        return new DomainValidationResult(totalElementsCount, Collections.emptySet());
    }

    public static DomainValidationResult createResultWithMessages(int totalElementsCount, Set<ValidationMessage> validationMessages) {
        return new DomainValidationResult(totalElementsCount, validationMessages);
    }

    private DomainValidationResult(int totalElementsCount, Set<ValidationMessage> validationMessages) {
        this.totalElementsCount = totalElementsCount;
        // Collections.unmodifiableSet wraps the given set as a read-only view, so callers cannot
        // change the messages through this object.
        this.validationMessages = Collections.unmodifiableSet(validationMessages);
        this.valid = checkNoneErrorMessages();
        this.withWarnings = checkHasWarningMessages();
    }

    public Set<ValidationMessage> getValidationErrorMessages() {
        // Builds a new set holding only the error messages on each call.
        return validationMessages.stream().filter(ValidationMessage::isError).collect(Collectors.toSet());
    }

    public boolean isInvalid() {
        return !valid;
    }

    private boolean checkHasWarningMessages() {
        return CollectionUtils.isNotEmpty(validationMessages)
            && validationMessages.stream()
            .anyMatch(ValidationMessage::isWarning);
    }

    private boolean checkNoneErrorMessages() {
        return CollectionUtils.isEmpty(validationMessages)
            || validationMessages.stream()
            .noneMatch(ValidationMessage::isError);
    }
}
