/*
 * Wraps a context property with a mutable evaluation status, a use counter and a validation
 * result, so callers can count uses and downgrade the status to invalid or missing as evaluation
 * goes on.
 */
package pl.dormezo.mpp.mp.context;

import pl.dormezo.mpp.mp.context.evaluation.PropertyEvaluationStatus;
import pl.dormezo.mpp.mp.context.validation.PropertyValidationResult;

public class TrackedProperty {

    private ContextProperty property;

    private PropertyEvaluationStatus status;

    /**
     * Each instance starts with its own fresh validation result, and no method here replaces it.
     */
    private PropertyValidationResult validation = new PropertyValidationResult();

    private int useCount;

    public TrackedProperty(ContextProperty property, PropertyEvaluationStatus status, int useCount) {
        this.property = property;
        this.status = status;
        this.useCount = useCount;
    }

    public TrackedProperty(ContextProperty property, PropertyEvaluationStatus status) {
        this(property, status, 0);
    }

    public TrackedProperty(ContextProperty property) {
        // Chains through both constructors, so a bare property starts with OK status and zero
        // uses.
        this(property, PropertyEvaluationStatus.OK);
    }

    public ContextProperty getProperty() {
        return property;
    }

    public PropertyEvaluationStatus getStatus() {
        return status;
    }

    public int getUseCount() {
        return useCount;
    }

    public void incrementUseCount() {
        this.useCount++;
    }

    /**
     * Overwrites the status whatever it was, so after markInvalid then markMissing the status
     * reads MISSING.
     */
    public void markInvalid() {
        this.status = PropertyEvaluationStatus.INVALID;
    }

    public void markMissing() {
        this.status = PropertyEvaluationStatus.MISSING;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TrackedProperty[");
        sb.append("property=").append(property);
        sb.append(", status=").append(status);
        sb.append(", useCount=").append(useCount);

        // Errors are printed only when the validation result reports one, keeping the output short
        // for clean results.
        if (validation.hasError()) {
            sb.append(", errors=").append(validation.getErrors());
        }

        sb.append(']');
        return sb.toString();
    }
}
