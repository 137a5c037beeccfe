// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.decoder;

public class FunctionCascadeParser {
  public Cascade parse(String text) {
    return new Cascade(text);
  }
}
