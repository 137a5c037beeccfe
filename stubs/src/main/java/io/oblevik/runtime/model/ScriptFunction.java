// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model;

import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.function.FunctionType;

public abstract class ScriptFunction extends Function {
  private final int id;
  private final int implId;
  private final String args;
  private final String body;

  protected ScriptFunction(FunctionType type, int id, int implId, String code, String args, String body) {
    super(code, type.code());
    this.id = id;
    this.implId = implId;
    this.args = args;
    this.body = body;
  }

  public int getFunctionId() {
    return id;
  }

  public int getImplId() {
    return implId;
  }

  public String getArgs() {
    return args;
  }

  public String[] getArgNames() {
    return args == null || args.isBlank() ? new String[0] : EngineUtil.split(args, ',');
  }

  public String getBody() {
    return body;
  }
}
