// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model;

import io.oblevik.runtime.function.FunctionType;

public class GroovyFunction extends ScriptFunction {
  public GroovyFunction(int id, int implId, String code, String args, String body) {
    super(FunctionType.GROOVY, id, implId, code, args, body);
  }
}
