package pl.dormezo.mpp.mp.context.evaluation;

/**
 * Evaluation status informs about evaluation outcome with respect to whole required context.
 */
public enum EvaluationStatus {

    /**
     * All required properties are present and valid.
     */
    OK,

    /**
     * One or more required properties are missing in the context, so the context is invalid.
     */
    INVALID
}
