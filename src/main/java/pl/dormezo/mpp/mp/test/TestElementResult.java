/*
 * Holds the outcome of one test element: its result type, evaluation result, result value, any
 * exception and its evaluation time. The constructors chain from four arguments to three to two,
 * so the time and type are always set and the optional parts are added by setters. No constructor
 * takes an exception; it can only be attached later through setResultException.
 */
package pl.dormezo.mpp.mp.test;

import pl.dormezo.mpp.mp.context.evaluation.EvaluationResult;

/**
 * Results of one test element (can be either function or attribute).
 *
 */
public class TestElementResult {

    /**
     * Decides isSuccessful on its own; a SUCCESS result with a stored exception still counts as
     * successful.
     */
    private TestResultType resultType;

    private EvaluationResult evaluationResult;

    private Object resultValue;

    private Throwable resultException;

    private long evaluationTime;

    /**
     * Creates result for exceptional cases (parsing error or some other client error)
     */
    public TestElementResult(TestResultType resultType, long et) {
        this.resultType = resultType;
        // The evaluation result and value stay null when this two-argument form is used, as for
        // parsing or client errors.
        this.evaluationTime = et;
    }

    /**
     * Creates result for succcessfully executed test element.
     */
    public TestElementResult(TestResultType resultType, EvaluationResult evaluationResult, long et) {
        this(resultType, et);
        this.setEvaluationResult(evaluationResult);
    }

    public TestElementResult(TestResultType resultType, EvaluationResult evaluationResult, Object resultValue, long et) {
        this(resultType, evaluationResult, et);
        this.setResultValue(resultValue);
    }


    public TestResultType getResultType() {
        return resultType;
    }

    public long getEvaluationTime() {
        return evaluationTime;
    }

    public EvaluationResult getEvaluationResult() {
        return evaluationResult;
    }

    public Object getResultValue() {
        return resultValue;
    }

    public Throwable getResultException() {
        return resultException;
    }

    /**
     * Only SUCCESS counts; every other TestResultType value returns false.
     */
    public boolean isSuccessful() {
        return resultType == TestResultType.SUCCESS;
    }

    public void setEvaluationResult(EvaluationResult evaluationResult) {
        this.evaluationResult = evaluationResult;
    }

    public void setResultValue(Object resultValue) {
        this.resultValue = resultValue;
    }

    public void setResultException(Throwable resultException) {
        this.resultException = resultException;
    }
}
