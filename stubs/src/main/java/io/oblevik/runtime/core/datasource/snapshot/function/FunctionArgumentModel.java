// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.function;

/** One formal argument in the attribute header of a function file. */
public class FunctionArgumentModel {
  private String name;
  private String type;
  private String className;

  public FunctionArgumentModel(String name, String type, String className) {
    this.name = name;
    this.type = type;
    this.className = className;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getClassName() {
    return className;
  }
}
