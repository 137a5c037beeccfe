/*
 * Collects the outcome of one evaluation: tracked properties keyed by name, with use counts and
 * missing flags, plus an overall status, a duration and messages. Callers record each property use
 * through markValid or markMissing. One missing property turns the status INVALID, and only
 * setStatus changes it afterwards.
 */
package pl.dormezo.mpp.mp.context.evaluation;

import io.oblevik.runtime.engine.util.Printer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.output.StringBuilderWriter;

import pl.dormezo.mpp.mp.context.ContextProperty;
import pl.dormezo.mpp.mp.context.TrackedProperty;

public class EvaluationResult {
    private long evaluationTime;
    private EvaluationStatus status = EvaluationStatus.OK;
    /**
     * Keyed by name only, in order of first use.
     */
    private final Map<String, TrackedProperty> map = new LinkedHashMap<>();
    private final List<EvaluationMessage> messages = new ArrayList<>();

    public TrackedProperty get(String propertyName, String type) {
        return map.computeIfAbsent(propertyName, name -> new TrackedProperty(new ContextProperty(name, type, "")));
    }

    public TrackedProperty get(ContextProperty property) {
        String propertyName = property.getName();
        // When the name is already tracked, the stored entry is returned and the passed property
        // is ignored.
        return map.computeIfAbsent(propertyName, name -> new TrackedProperty(property));
    }

    public void markValid(ContextProperty property) {
        get(property).incrementUseCount();
    }

    public void markMissing(String propertyName, String type) {
        TrackedProperty tp = get(propertyName, type);
        tp.markMissing();
        tp.incrementUseCount();
        this.status = EvaluationStatus.INVALID;
    }

    public String toString(boolean full) {
        StringBuilder sb = new StringBuilder("EvaluationResult[");
        sb.append("status=").append(this.status);
        sb.append(", tracked props=").append(map.size());
        if (full) {
            sb.append(Printer.print(map.values(), "tracked properties"));
        }
        if (!messages.isEmpty()) {
            sb.append(Printer.print(messages, "messages fragment", 10, null));
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString(true);
    }

    public Collection<TrackedProperty> getTrackedProperties() {
        return Collections.unmodifiableCollection(map.values());
    }

    public long getEvaluationTime() {
        return evaluationTime;
    }

    public void setEvaluationTime(long evaluationTime) {
        this.evaluationTime = evaluationTime;
    }

    public EvaluationStatus getStatus() {
        return status;
    }

    public void setStatus(EvaluationStatus status) {
        this.status = status;
    }

    private void addMessage(EvaluationMessage msg) {
        messages.add(msg);
    }

    public void addWarning(String msg, Object... args) {
        addMessage(new EvaluationMessage(EvaluationMessageType.WARN, resolve(msg, args)));
    }


    public void addError(String msg, Object... args) {
        addMessage(new EvaluationMessage(EvaluationMessageType.ERROR, resolve(msg, args)));
    }

    public void addDebug(String msg, Object... args) {
        addMessage(new EvaluationMessage(EvaluationMessageType.DEBUG, resolve(msg, args)));
    }

    private String resolve(String msg, Object... args) {
        // With no args the text is kept as it is, so a literal % is never run through
        // String.format. With args, a template that does not match them makes String.format throw.
        if (args == null || args.length == 0) {
            return msg;
        }
        return String.format(msg, args);
    }

    public void addError(Exception e) {
        StringBuilderWriter w = new StringBuilderWriter();
        PrintWriter pw = new PrintWriter(w);
        e.printStackTrace(pw);
        pw.close();
        // Passing the stack trace with no args keeps resolve from reading any % in it as a format
        // specifier.
        addError(w.toString());
    }

    public List<EvaluationMessage> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    public void addLog(EvaluationMessageType type, String text, long timestamp) {
        // This keeps the caller's timestamp; the other add methods leave it at 0.
        messages.add(new EvaluationMessage(type, text, timestamp));
    }
}
