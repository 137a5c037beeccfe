/*
 * Outcome levels of a report entry: clean, failing, or warning-only.
 */
package pl.dormezo.mpp.mp.service.sonar;

public enum SonarReportResultStatus {
    OK, ERR, WARN
}
