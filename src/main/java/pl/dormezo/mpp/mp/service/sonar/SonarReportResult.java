/*
 * Describes one entry of a sonar report by code, type, id, status, issue count and validation
 * messages.
 */
package pl.dormezo.mpp.mp.service.sonar;

import java.util.List;

public interface SonarReportResult {
    String getCode();

    int getIssuesCount();

    SonarReportResultStatus getStatus();

    String getType();

    List<SonarValidationMessage> getMessages();

    String getId();

    /** Only an ERR status fails. */
    default boolean isSuccess() {
        return getStatus() != SonarReportResultStatus.ERR;
    }
}
