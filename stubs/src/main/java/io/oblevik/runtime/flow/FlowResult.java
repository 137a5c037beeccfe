// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.flow;

import java.util.Map;

public class FlowResult {
  private final Map<String, Object> result;

  public FlowResult(Map<String, Object> result) {
    this.result = result;
  }

  public Map<String, Object> getResult() {
    return result;
  }

  @Override
  public String toString() {
    return "FlowResult" + result;
  }
}
