// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.invoker;

import groovy.lang.Binding;
import groovy.lang.Script;
import io.oblevik.runtime.constants.FunctionCode;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.groovy.shell.CachedGroovyShell;
import io.oblevik.runtime.function.groovy.shell.CompiledGroovyFunction;
import io.oblevik.runtime.model.ScriptFunction;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.codehaus.groovy.runtime.InvokerHelper;

public class GroovyFunctionInvoker implements FunctionInvoker {
  private final Map<FunctionCode, Object> globals = Globals.standard("groovy");
  private final Map<Integer, CompiledGroovyFunction> cache = new ConcurrentHashMap<>();
  private CachedGroovyShell shell;

  public GroovyFunctionInvoker() {
    this(true);
  }

  public GroovyFunctionInvoker(boolean secured) {
    shell = new CachedGroovyShell(secured);
  }

  public void addGlobalObject(FunctionCode code, Object obj) {
    globals.put(code, obj);
  }

  public void invalidate(int implId) {
    cache.remove(implId);
  }

  public Map<Integer, CompiledGroovyFunction> getCompileCacheSnapshot() {
    return new HashMap<>(cache);
  }

  @Override
  public Object invoke(Function function, Object[] args) {
    ScriptFunction f = (ScriptFunction) function;
    try {
      String body = f.getBody() == null ? "" : f.getBody();
      // an id may come back with another body (the function tester numbers its bodies from 1): compile it again
      CompiledGroovyFunction c = cache.compute(f.getImplId(), (id, old) -> old != null && old.getSource().equals(body) ? old
          : new CompiledGroovyFunction(id, "Fn" + id + ".groovy", shell.compile(body, "Fn" + id + ".groovy"), body));
      Binding binding = new Binding();
      globals.forEach((k, v) -> binding.setVariable(k.code(), v));
      String[] names = f.getArgNames();
      for (int i = 0; i < names.length && i < args.length; i++) {
        binding.setVariable(names[i], args[i]);
      }
      Script script = InvokerHelper.createScript(c.getCompiled(), binding);
      return script.run();
    } catch (OblevikRuntimeException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new OblevikRuntimeException("groovy function " + f.getName() + " failed: " + e.getMessage(), e);
    }
  }
}
