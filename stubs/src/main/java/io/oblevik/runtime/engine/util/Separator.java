// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.util;

public enum Separator {
  DEFAULT(System.lineSeparator());

  private final String value;

  Separator(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
