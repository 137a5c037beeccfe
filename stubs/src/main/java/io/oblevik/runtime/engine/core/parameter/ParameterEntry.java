// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.parameter;

public interface ParameterEntry {
  int getId();

  String[] getLevels();
}
