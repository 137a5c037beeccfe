package pl.dormezo.mpp.mp.service.function.rhino.validator;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

import pl.dormezo.mpp.mp.service.function.ValidationResult;

/**
 * Writes Rhino compiler warnings and errors into a validation result. The body is wrapped in a temporary function
 * (line 0 is its header, lines 1..bodyLines the body, then standard helpers); lines past the body are reported as
 * its last line and the temporary function name is left out of messages.
 */
class CompilationValidationErrorReporter implements ErrorReporter {

    private final ValidationResult result;
    private final String tempFunctionName;
    private final int bodyLines;

    CompilationValidationErrorReporter(ValidationResult result, String tempFunctionName, int bodyLines) {
        this.result = result;
        this.tempFunctionName = tempFunctionName;
        this.bodyLines = bodyLines;
    }

    @Override
    public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
        result.addWarning(clean(message), toBodyLine(line));
    }

    @Override
    public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
        result.addError(clean(message), toBodyLine(line));
    }

    @Override
    public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
        return new EvaluatorException(clean(message), sourceName, line, lineSource, lineOffset);
    }

    private int toBodyLine(int line) {
        return Math.min(line, bodyLines);
    }

    private String clean(String message) {
        return message == null ? null : message.replace(tempFunctionName, "function");
    }
}
