// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.flow;

public final class FlowPrefix {
  public static final String PREFIX = "flow.";

  private FlowPrefix() {
  }

  public static String withPrefix(String code) {
    return code == null || code.startsWith(PREFIX) ? code : PREFIX + code;
  }

  public static String withoutPrefix(String code) {
    return code != null && code.startsWith(PREFIX) ? code.substring(PREFIX.length()) : code;
  }
}
