/*
 * Carries one truncate job's state between service calls: the fixed inputs (sysdate, open session
 * ids and rules), plus lists that the analyze phase fills with candidates and entries to archive
 * and the truncate phase fills with entries to delete. The two truncate queues are consumed from
 * the front: a caller reads the current entry, works on it, then marks it done, which moves it
 * into the matching truncated list. Three report methods render the inputs, the analysis and the
 * finished work as text for logging.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.engine.util.Separator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRule;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRules;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * Holder for parameter truncate job data
 */
class ParamTruncateJobSetup {

    private final Date sysdate;
    private final Set<Integer> openSessions;
    private final ParamTruncateRules rules;
    private final List<ParameterDto> toCandidate = new ArrayList<>();
    private final List<ParameterDto> toArchive = new ArrayList<>();
    /**
     * Both truncate queues are LinkedLists so that the head can be read and removed directly by
     * the current and mark methods.
     */
    private final LinkedList<ParameterDto> toTruncate = new LinkedList<>();
    private final LinkedList<ParameterDto> toTruncateExt = new LinkedList<>();
    private final List<ParameterDto> truncated = new ArrayList<>();
    private final List<ParameterDto> truncatedExt = new ArrayList<>();

    ParamTruncateJobSetup(Date sysdate, Set<Integer> openSessions, ParamTruncateRules rules) {
        this.sysdate = sysdate;
        this.openSessions = openSessions;
        this.rules = rules;
    }

    Set<Integer> getOpenSessions() {
        return openSessions;
    }

    Date getSysdate() {
        return sysdate;
    }

    ParamTruncateRule getRule(String paramCode) {
        return rules.getRule(paramCode);
    }

    /**
     * Appends without checking for duplicates, so an entry added twice is listed twice.
     */
    void toCandidate(Collection<ParameterDto> params) {
        toCandidate.addAll(params);
    }

    void toArchive(Collection<ParameterDto> params) {
        toArchive.addAll(params);
    }

    void toTruncate(Collection<ParameterDto> params) {
        toTruncate.addAll(params);
    }

    void toTruncateExt(Collection<ParameterDto> params) {
        toTruncateExt.addAll(params);
    }

    List<ParameterDto> getToArchive() {
        return toArchive;
    }

    private List<ParameterDto> getToTruncate() {
        return toTruncate;
    }

    List<ParameterDto> getToTruncateExt() {
        return toTruncateExt;
    }

    boolean hasToArchive() {
        return !getToArchive().isEmpty();
    }

    boolean hasToTruncate() {
        return !getToTruncate().isEmpty();
    }

    boolean hasToTruncateExt() {
        return !getToTruncateExt().isEmpty();
    }

    ParameterDto currentParamToTruncate() {
        // Returns null once the queue is empty; callers use that as the end signal.
        return hasToTruncate() ? toTruncate.getFirst() : null;
    }

    ParameterDto currentParamToTruncateExt() {
        return hasToTruncateExt() ? toTruncateExt.getFirst() : null;
    }

    void markCurrentParamExtTruncated() {
        // removeFirst throws on an empty queue, so this must only follow a non-null
        // currentParamToTruncateExt.
        truncatedExt.add(toTruncateExt.removeFirst());
    }

    void markCurrentParamTruncated() {
        // This has the same precondition as the external queue: the queue must not be empty,
        // otherwise removeFirst throws.
        truncated.add(toTruncate.removeFirst());
    }

    String getSetupReport() {
        String hr = StringUtils.repeat('=', 40);
        StringBuilder sb = new StringBuilder(512);
        line(sb, hr);
        // The extra separator after the heading leaves a blank line below it.
        line(sb, "truncate job - setup report:", Separator.DEFAULT.getValue());
        line(sb, "sysdate        : ", DateUtil.printTimestamp(sysdate));
        line(sb, "open sessions  : ", openSessions);
        line(sb, "truncate rules : ", rules);
        line(sb, hr);
        return sb.toString();
    }

    String getAnylyzeReport() {
        String hr = StringUtils.repeat('=', 40);
        StringBuilder sb = new StringBuilder(512);
        line(sb, hr);
        line(sb, "truncate job - analyze report:", Separator.DEFAULT.getValue());
        line(sb, "found total " + toCandidate.size() + " candidates:" + Printer.print(toCandidate, "candidates"));
        line(sb, "found total " + toArchive.size() + " to archive:" + Printer.print(toArchive, "to archive"));
        line(sb, hr);
        return sb.toString();
    }

    String getWorkReport() {
        String hr = StringUtils.repeat('=', 40);
        StringBuilder sb = new StringBuilder(512);
        line(sb, hr);
        line(sb, "truncate job - work report:", Separator.DEFAULT.getValue());
        // Lists the whole toArchive collection under "archived params", because no per-entry
        // archive result is kept here.
        line(sb, Printer.print(toArchive, "archived params"));
        line(sb, Printer.print(truncatedExt, "truncated params ES"));
        line(sb, Printer.print(truncated, "truncated params"));
        line(sb, hr);
        return sb.toString();
    }

    /**
     * Appends each object's string form in order, then ends the line with one default separator.
     */
    private void line(StringBuilder sb, Object... texts) {
        for (Object obj : texts) {
            sb.append(obj);
        }
        sb.append(Separator.DEFAULT.getValue());
    }

}
