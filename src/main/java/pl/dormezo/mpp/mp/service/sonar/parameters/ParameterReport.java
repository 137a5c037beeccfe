/*
 * Aggregates per-parameter results into one report, updating running totals of input levels and
 * issues as each result is added through addResult.
 */
package pl.dormezo.mpp.mp.service.sonar.parameters;

import java.util.ArrayList;
import java.util.List;

public class ParameterReport {
    private int inputLevelsTotal;
    private int issuesTotal;
    private List<ParameterResult> parameters = new ArrayList<>();

    public void addResult(ParameterResult result) {
        // Totals are read at add time, so later changes to a result's validation are not
        // reflected. For example, adding results with 4 and 6 levels gives an inputLevelsTotal of
        // 10.
        this.parameters.add(result);
        this.inputLevelsTotal += result.getValidationResult().getInputLevelsTotal();
        this.issuesTotal += result.getValidationResult().getIssuesCount();
    }

    @Override
    public String toString() {
        return ParameterReport.class.getSimpleName() + "[parameters=" + this.parameters.size() + ", inputLevels=" + this.inputLevelsTotal + ", issues=" + this.issuesTotal + "]";
    }

    public int getInputLevelsTotal() {
        return this.inputLevelsTotal;
    }

    public int getIssuesTotal() {
        return this.issuesTotal;
    }

    /**
     * Returns the live list, so adding to it directly skips the totals that addResult maintains.
     */
    public List<ParameterResult> getParameters() {
        return this.parameters;
    }
}
