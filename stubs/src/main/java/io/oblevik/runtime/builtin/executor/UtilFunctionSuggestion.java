// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.builtin.executor;

import java.util.Objects;

public class UtilFunctionSuggestion {
  private String name;
  private String description;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UtilFunctionSuggestion && Objects.equals(name, ((UtilFunctionSuggestion) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }
}
