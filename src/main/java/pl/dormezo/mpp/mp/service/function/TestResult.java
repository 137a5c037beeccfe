/*
 * Collects the outcome of one test run of a function: plain log lines, typed info, warning and
 * error messages, the function's return value and a pass/fail flag. Callers add logs and messages
 * while the function runs, then store its result. Any error marks the run failed, and toString
 * renders the whole record as a line-per-entry report.
 */
package pl.dormezo.mpp.mp.service.function;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.service.function.rhino.testinvoker.TestMessage;
import pl.dormezo.mpp.mp.service.function.rhino.testinvoker.TestMessageType;

public class TestResult {

    private List<TestMessage> messages = new ArrayList<>();

    private List<String> output = new ArrayList<>();

    private Object functionResult;

    /**
     * Starts true; only setFailed, called directly or through error, changes it, and nothing sets
     * it back.
     */
    private boolean success = true;

    public void addLog(String logLine) {
        this.output.add(logLine);
    }

    public void addLog(String level, String logLine) {
        // The level and text are joined by one space, so "WARN" and "disk low" give "WARN disk
        // low".
        this.addLog(level + " " + logLine);
    }

    public void debug(String debugMessage) {
        // debug messages are not recorded
    }

    public void info(String infoMessage) {
        this.messages.add(new TestMessage(TestMessageType.INFO, infoMessage));
    }

    public void error(String errorMessage) {
        this.messages.add(new TestMessage(TestMessageType.ERROR, errorMessage));
        this.setFailed();
    }

    public void warning(String warningMessage) {
        this.messages.add(new TestMessage(TestMessageType.WARN, warningMessage));
    }

    public void setFailed() {
        this.success = false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        appendLine(sb, "TrialExecutionResult: [" + (success?"success":"failed") + "]");
        // A result that was never set prints as "function result: null".
        appendLine(sb, "function result: " + this.functionResult);
        appendLine(sb, "=== logs ===");

        for(String line : output) {
            appendLine(sb, line);
        }
        appendLine(sb, "============");

        if(!messages.isEmpty()) {
            for(TestMessage msg : messages) {
                appendLine(sb, msg.toString());
            }
        }

        return sb.toString();

    }

    private void appendLine(StringBuilder sb, String line) {
        sb.append(line).append('\n');
    }

    /**
     * These getters return the live lists, so changes made by callers alter this result.
     */
    public List<TestMessage> getMessages() {
        return messages;
    }

    public List<String> getOutput() {
        return output;
    }

    public Object getFunctionResult() {
        return functionResult;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Replaces the list, dropping lines already logged; later addLog calls write into the given
     * list.
     */
    public void setOutput(List<String> output) {
        this.output = output;
    }

    public void setFunctionResult(Object result) {
        this.functionResult = result;
    }
}
