// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.function.log;

import org.slf4j.LoggerFactory;

public class Logger {
  private final org.slf4j.Logger log;

  public Logger() {
    this("function");
  }

  protected Logger(String name) {
    log = LoggerFactory.getLogger("io.oblevik.runtime.function." + name);
  }

  public void debug(String msg, Object... args) {
    log.debug(msg, args);
  }

  public void info(String msg, Object... args) {
    log.info(msg, args);
  }

  public void warn(String msg, Object... args) {
    log.warn(msg, args);
  }

  public void error(String msg, Object... args) {
    log.error(msg, args);
  }
}
