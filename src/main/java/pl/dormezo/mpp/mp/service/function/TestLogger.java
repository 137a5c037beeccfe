/*
 * Captures every log message in an in-memory list, whatever its level, so the text can be read
 * back after a test run. Variants with arguments first substitute SLF4J-style {} placeholders.
 * Every level check reports enabled, so callers never skip a message.
 */
package pl.dormezo.mpp.mp.service.function;

import io.oblevik.runtime.function.log.LogListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.event.Level;
import org.slf4j.helpers.MessageFormatter;

public class TestLogger implements LogListener {

    /**
     * The list grows with every call, and getOutput returns it directly rather than as a copy.
     */
    private final List<String> output = new ArrayList<>();

    public void error(String text) {
        log(text);
    }

    public void warn(String text) {
        log(text);
    }

    public void info(String text) {
        log(text);
    }

    public void debug(String text) {
        log(text);
    }

    public void trace(String text) {
        log(text);
    }

    public void info(String text, Object... args) {
        log(format(text, args));
    }

    public void debug(String text, Object... args) {
        log(format(text, args));
    }

    public void error(String text, Object... args) {
        log(format(text, args));
    }

    public void warn(String text, Object... args) {
        log(format(text, args));
    }

    public boolean isInfo() {
        return true;
    }

    public boolean isDebug() {
        return true;
    }

    public boolean isWarn() {
        return true;
    }

    public boolean isError() {
        return true;
    }

    /**
     * Every error/warn/info/debug/trace method passes through here, so overriding it redirects
     * them. listen appends directly and bypasses it.
     */
    protected void log(String text) {
        output.add(text);
    }

    public List<String> getOutput() {
        return output;
    }

    protected String format(String pattern, Object... args) {
        // Substitutes arguments in order; "a={} b={}" with 1 and 2 gives "a=1 b=2".
        return MessageFormatter.arrayFormat(pattern, args).getMessage();
    }

    public void listen(Level level, String msg) {
        // The level is ignored; only the message text is kept.
        output.add(msg);
    }
}
