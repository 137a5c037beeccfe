// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.function.log;

import java.util.List;
import org.slf4j.event.Level;
import org.slf4j.helpers.MessageFormatter;

public class RuntimeLogger extends Logger {
  private final FunctionLogLevel level;
  private final List<LogListener> listeners;

  RuntimeLogger(String name, FunctionLogLevel level, List<LogListener> listeners) {
    super(name);
    this.level = level;
    this.listeners = listeners;
  }

  private void fire(Level lvl, String msg, Object[] args) {
    if (level.isEnabled(lvl)) {
      String text = MessageFormatter.arrayFormat(msg, args).getMessage();
      listeners.forEach(l -> l.listen(lvl, text));
    }
  }

  @Override
  public void debug(String msg, Object... args) {
    super.debug(msg, args);
    fire(Level.DEBUG, msg, args);
  }

  @Override
  public void info(String msg, Object... args) {
    super.info(msg, args);
    fire(Level.INFO, msg, args);
  }

  @Override
  public void warn(String msg, Object... args) {
    super.warn(msg, args);
    fire(Level.WARN, msg, args);
  }

  @Override
  public void error(String msg, Object... args) {
    super.error(msg, args);
    fire(Level.ERROR, msg, args);
  }
}
