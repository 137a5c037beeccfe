// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.constants.FunctionCode;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.ScriptFunction;
import java.util.List;
import java.util.Map;
import jep.Interpreter;
import jep.JepConfig;
import jep.JepException;

public class PythonFunctionInvoker implements FunctionInvoker {
  private static final PythonPreprocessor PREPROCESSOR = new PythonPreprocessor();
  private final Map<FunctionCode, Object> globals = Globals.standard("python");
  private final List<String> modules;

  public PythonFunctionInvoker(List<String> modules) {
    this.modules = modules;
  }

  public void addGlobalObject(FunctionCode code, Object obj) {
    globals.put(code, obj);
  }

  public void invalidate(int implId) {
    // every call builds its function in a fresh interpreter, so nothing is cached
  }

  @Override
  public Object invoke(Function function, Object[] args) {
    ScriptFunction f = (ScriptFunction) function;
    String name = "fn_" + f.getImplId();
    JepConfig cfg = new JepConfig();
    modules.forEach(cfg::addIncludePaths);
    try (Interpreter py = cfg.createSubInterpreter()) {
      for (Map.Entry<FunctionCode, Object> e : globals.entrySet()) {
        py.set(e.getKey().code(), e.getValue());
      }
      py.exec(PREPROCESSOR.apply(name, f.getArgs(), f.getBody()));
      return py.invoke(name, args);
    } catch (JepException | LinkageError e) {
      throw new OblevikRuntimeException("python function " + f.getName() + " failed: " + e.getMessage(), e);
    }
  }
}
