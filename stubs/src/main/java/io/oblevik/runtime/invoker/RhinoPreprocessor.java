// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.invoker;

import java.util.Optional;

public class RhinoPreprocessor {
  private final String body;

  public RhinoPreprocessor(String body) {
    this.body = body;
  }

  public Optional<String> preprocess() {
    return Optional.ofNullable(body).map(b -> b.replace("\r\n", "\n"));
  }
}
