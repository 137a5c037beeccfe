/*
 * Keeps a function report and a parameter report, and merges their entries into one list. The
 * parameter report is set later through setParameterReport and must be set before results are
 * requested.
 */
package pl.dormezo.mpp.mp.service.sonar;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.service.sonar.parameters.ParameterReport;

public class SonarReport  {

    private final FunctionReport functionReport;

    private ParameterReport parameterReport;

    public SonarReport (FunctionReport functionReport) {
        this.functionReport = functionReport;
    }

    /**
     * SonarReportResults combined from function and parameter reports.
     */
    public List<SonarReportResult> getSonarReportsResults() {
        // Each call builds a fresh list, with function entries first and parameter entries after
        // them.
        List<SonarReportResult> results = new ArrayList<>();
        results.addAll(functionReport.getFunctions());
        // This reads parameterReport, so calling it before setParameterReport throws a
        // NullPointerException.
        results.addAll(parameterReport.getParameters());
        return results;
    }

    public FunctionReport getFunctionReport() {
        return functionReport;
    }

    public void setParameterReport(ParameterReport parameterReport) {
        this.parameterReport = parameterReport;
    }
}
