/*
 * Wraps one function's code and its ValidationResult as a sonar report entry. The status is fixed
 * once at construction. The issue count and messages are read from the validation result on every
 * call, and messages are handed out as a new list.
 */
package pl.dormezo.mpp.mp.service.sonar;

import pl.dormezo.mpp.utils.Messages;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.service.function.ValidationResult;

public class FunctionResult implements SonarReportResult {

    private final String code;
    private final ValidationResult validationResult;
    private final SonarReportResultStatus resultStatus;

    public FunctionResult(String code, ValidationResult validationResult) {
        this.code = code;
        this.validationResult = validationResult;
        this.resultStatus = getStatusBasedOnValidation(validationResult);
    }

    /**
     * An empty message list wins over the error flag: a result with isError true but no messages
     * is still OK, and a non-empty one is ERR or WARN depending on isError.
     */
    private static SonarReportResultStatus getStatusBasedOnValidation(ValidationResult validationResult) {
        if (validationResult.getMessages().isEmpty()) {
            return SonarReportResultStatus.OK;
        }
        if (validationResult.isError()) {
            return SonarReportResultStatus.ERR;
        } else {
            return SonarReportResultStatus.WARN;
        }
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public int getIssuesCount() {
        return validationResult.getMessages().size();
    }

    @Override
    public List<SonarValidationMessage> getMessages() {
        // Copied into a new ArrayList, so callers changing the returned list do not touch the
        // validation result.
        return new ArrayList<>(validationResult.getMessages());
    }

    @Override
    public SonarReportResultStatus getStatus() {
        return resultStatus;
    }

    @Override
    public String getType() {
        return Messages.message("sonar.function");
    }

    @Override
    public String getId() {
        // The id is the localized type label followed directly by the code, with no separator
        // between them.
        return getType() + getCode();
    }

    /**
     * Same rule as the interface default: both OK and WARN count as success.
     */
    public boolean isSuccess() {
        return !SonarReportResultStatus.ERR.equals(resultStatus);
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }
}
