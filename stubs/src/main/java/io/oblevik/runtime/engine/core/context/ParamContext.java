// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.context;

public interface ParamContext {
  Object get(String path);

  Object[][] getLevelValues();

  void setLevelValues(Object[]... values);
}
