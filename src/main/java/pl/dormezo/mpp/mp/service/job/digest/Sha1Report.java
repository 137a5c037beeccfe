/*
 * Gathers per-parameter results of the SHA-1 check and turns them into totals and a text report.
 * Callers fetch or create a Sha1ParamReport for each parameter id and update its counters. Each
 * summary or print call then recomputes the four totals from all parameter reports, so the totals
 * match the counters at the moment of that call.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.engine.util.Separator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Sha1Report {

    private static final int STR_INITIAL_CAPACITY = 512;
    private static final int STR_HR_LENGTH = 40;

    /**
     * Keyed by parameter id and filled lazily by getParamReport.
     */
    private final Map<Integer, Sha1ParamReport> paramReports = new HashMap<>();

    private int correctParamsCount;
    private int correctEntriesCount;

    private int incorrectParamsCount;
    private int incorrectEntriesCount;


    /**
     * Returns the same object on every call for a given id, so counts accumulate across calls.
     */
    public Sha1ParamReport getParamReport(int pid) {
        Sha1ParamReport r = paramReports.get(pid);
        if (r == null) {
            r = new Sha1ParamReport(pid);
            paramReports.put(pid, r);
        }
        return r;
    }

    /**
     * Totals are reset before summing, so repeated calls never double count. Example: one
     * parameter with 3 correct entries and one with 2 correct and 1 incorrect give 1 correct and 1
     * incorrect param, with 5 correct and 1 incorrect entries.
     */
    public void makeSummary() {
        correctParamsCount = 0;
        correctEntriesCount = 0;

        incorrectParamsCount = 0;
        incorrectEntriesCount = 0;

        for (Sha1ParamReport pr : paramReports.values()) {
            correctEntriesCount += pr.getCorrectEntries();
            incorrectEntriesCount += pr.getIncorrectEntires();

            if (pr.isCorrect()) {
                correctParamsCount++;
            } else {
                incorrectParamsCount++;
            }
        }
    }

    /**
     * make summary and return report in string
     *
     * @return report based on current data
     */
    public String printSummary() {
        return printSummary(false, true);
    }

    /**
     * Returns a snapshot; later counter changes do not alter the returned record.
     */
    public Summary summary() {
        makeSummary();
        return new Summary(correctParamsCount, correctEntriesCount, incorrectParamsCount, incorrectEntriesCount);
    }

    /**
     * prints summary with list of wrong parameters only
     *
     * @return report based on current data
     */
    public String printRepairSummary() {
        return printSummary(false, true);
    }

    @Override
    public String toString() {
        // call for summary print
        return printSummary();
    }

    /**
     * The flags choose which parameter lists follow the totals. correct lists the parameters with
     * no incorrect entries, and incorrect lists those with at least one.
     */
    public String printSummary(boolean correct, boolean incorrect) {
        makeSummary();

        final String hr = StringUtils.repeat('=', STR_HR_LENGTH);

        final StringBuilder sb = new StringBuilder(STR_INITIAL_CAPACITY);
        line(sb);
        line(sb, hr);
        // The extra separator after the title leaves a blank line beneath it.
        line(sb, "sha1 check job report:", Separator.DEFAULT.getValue());
        line(sb, "  correct params  : ", correctParamsCount);
        line(sb, "incorrect params  : ", incorrectParamsCount);

        line(sb, "  correct entries : ", correctEntriesCount);
        line(sb, "incorrect entries : ", incorrectEntriesCount);

        line(sb);
        if (correct) {
            line(sb, Printer.print(filterParams(true), "correct parameters"));
        }

        if (incorrect) {
            line(sb, Printer.print(filterParams(false), "incorrect parameters"));
        }

        line(sb, hr);
        return sb.toString();
    }

    /**
     * true keeps the correct reports and false keeps the incorrect ones; the order follows the
     * HashMap and is not defined.
     */
    private Collection<Sha1ParamReport> filterParams(boolean correct) {
        List<Sha1ParamReport> report = new ArrayList<>();
        for (Sha1ParamReport r : paramReports.values()) {
            if ((correct && r.isCorrect()) || (!correct && r.isIncorrect())) {
                report.add(r);
            }
        }
        return report;
    }

    private void line(StringBuilder sb, Object... texts) {
        for (Object obj : texts) {
            sb.append(obj);
        }
        // new line
        sb.append(Separator.DEFAULT.getValue());
    }

    public record Summary(int correctParamsCount, int correctEntriesCount,
                          int incorrectParamsCount, int incorrectEntriesCount) {
    }
}
