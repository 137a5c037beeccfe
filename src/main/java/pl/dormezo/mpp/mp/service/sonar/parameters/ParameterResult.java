/*
 * Adapts an InputLevelsValidationResult to the SonarReportResult contract under a parameter code.
 * The OK/ERR status is fixed once at construction, while the issue count and messages are read
 * from the wrapped result on each call.
 */
package pl.dormezo.mpp.mp.service.sonar.parameters;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;
import pl.dormezo.mpp.mp.service.sonar.SonarReportResultStatus;
import pl.dormezo.mpp.mp.service.sonar.SonarValidationMessage;

public class ParameterResult implements SonarReportResult {
    private final String code;
    private final InputLevelsValidationResult validationResult;
    private final SonarReportResultStatus resultStatus;

    public ParameterResult(String code, InputLevelsValidationResult validationResult) {
        this.code = code;
        this.validationResult = validationResult;
        // The status is decided only here. An error added to the validation result later raises
        // getIssuesCount, but the status stays OK.
        this.resultStatus = validationResult.getMessages().isEmpty() ? SonarReportResultStatus.OK : SonarReportResultStatus.ERR;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public int getIssuesCount() {
        return this.validationResult.getIssuesCount();
    }

    public InputLevelsValidationResult getValidationResult() {
        return this.validationResult;
    }

    @Override
    public List<SonarValidationMessage> getMessages() {
        // Returns a fresh copy typed as SonarValidationMessage, so callers can change it without
        // touching the wrapped result's list.
        return new ArrayList<>(this.validationResult.getMessages());
    }

    @Override
    public SonarReportResultStatus getStatus() {
        return this.resultStatus;
    }

    @Override
    public String getType() {
        return "Parametr";
    }

    @Override
    public String getId() {
        // No separator is inserted, so code "P1" yields the id "ParametrP1".
        return this.getType() + this.getCode();
    }
}
