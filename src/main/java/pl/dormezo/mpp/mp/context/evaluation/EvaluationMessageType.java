/*
 * Severity levels attached to each evaluation message.
 */
package pl.dormezo.mpp.mp.context.evaluation;

public enum EvaluationMessageType {
    DEBUG, INFO, WARN, ERROR, TRACE
}
