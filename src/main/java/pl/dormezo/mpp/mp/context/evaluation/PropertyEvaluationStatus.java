package pl.dormezo.mpp.mp.context.evaluation;

/**
 * Evaluation status of a single property.
 */
public enum PropertyEvaluationStatus {

    /**
     * Per-property counterpart of EvaluationStatus, which has no MISSING; one missing property
     * makes the whole result INVALID.
     */
    OK,

    INVALID,

    MISSING
}
