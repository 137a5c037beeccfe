// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.decoder;

import java.util.List;

public class Cascade {
  private final String code;
  private final List<String> args;

  Cascade(String text) {
    String t = text == null ? "" : text.trim();
    int p = t.indexOf('(');
    code = p < 0 ? t : t.substring(0, p).trim();
    String a = p < 0 ? "" : t.substring(p + 1, t.lastIndexOf(')') > p ? t.lastIndexOf(')') : t.length()).trim();
    args = a.isEmpty() ? List.of() : List.of(io.oblevik.runtime.engine.util.EngineUtil.split(a, ','));
  }

  public String getParamCode() {
    return code;
  }

  public String getFunctionCode() {
    return code;
  }

  public List<String> getArgs() {
    return args;
  }
}
