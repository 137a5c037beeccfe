// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.invoker;

public class PythonPreprocessor {
  public String apply(String name, String args, String body) {
    StringBuilder sb = new StringBuilder("def ").append(name).append('(').append(args == null ? "" : args).append("):\n");
    String b = body == null || body.isBlank() ? "pass" : body.replace("\r\n", "\n");
    for (String line : b.split("\n")) {
      sb.append("    ").append(line).append('\n');
    }
    return sb.toString();
  }
}
