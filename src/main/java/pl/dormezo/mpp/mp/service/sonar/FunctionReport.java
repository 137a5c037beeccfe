/*
 * Collects per-function validation results into one report and keeps running totals of lines of
 * code and issues, which addResult updates as each result arrives, so the totals match the list
 * only for results added through addResult.
 */
package pl.dormezo.mpp.mp.service.sonar;

import java.util.ArrayList;
import java.util.List;

public class FunctionReport {

    private List<FunctionResult> functions = new ArrayList<>();

    private int linesOfCodeTotal;
    
    private int issuesTotal;

    public FunctionReport() {
    }

    public void addResult(FunctionResult f) {
        functions.add(f);
        // Both totals come from the result's ValidationResult, so every added result must carry
        // one.
        linesOfCodeTotal += f.getValidationResult().getLinesOfCode();
        issuesTotal += f.getValidationResult().getIssuesCount();
    }

    public int getFunctionsTotal() {
        return functions.size();
    }

    @Override
    public String toString() {
        return "FunctionReport[" +
                "functions=" + functions.size() +
                ", loc=" + linesOfCodeTotal +
                ", issues=" + issuesTotal +
                ']';
    }

    public List<FunctionResult> getFunctions() {
        return functions;
    }

    public int getLinesOfCodeTotal() {
        return linesOfCodeTotal;
    }

    public int getIssuesTotal() {
        return issuesTotal;
    }
}
