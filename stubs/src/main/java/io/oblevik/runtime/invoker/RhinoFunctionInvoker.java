// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.constants.FunctionCode;
import io.oblevik.runtime.engine.core.function.Function;
import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.ScriptFunction;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class RhinoFunctionInvoker implements FunctionInvoker {
  private static final String STD = "function _integer(x){return type.getInteger(x);}\nfunction _number(x){return type.getNumber(x);}\n"
      + "function _decimal(x){return type.getDecimal(x);}\nfunction _date(x){return type.getDate(x);}\n"
      + "function _boolean(x){return type.getBoolean(x);}\nfunction _string(x){return type.getString(x);}\n"
      + "function _int(x){return _integer(x);}\nfunction _bool(x){return _boolean(x);}\nfunction _str(x){return _string(x);}\n"
      + "function _num(x,y){return y===undefined ? type.getNumber(x) : type.getNumber(x,y);}\n"
      + "function _dec(x,y){return y===undefined ? type.getDecimal(x) : type.getDecimal(x,y);}\n";

  private final Map<FunctionCode, Object> globals = Globals.standard("rhino");
  private final Map<Integer, org.mozilla.javascript.Function> cache = new ConcurrentHashMap<>();
  private ContextFactory factory = new io.oblevik.runtime.invoker.context.RhinoContextFactory();
  private volatile ScriptableObject shared;

  public void addGlobalObject(FunctionCode code, Object obj) {
    globals.put(code, obj);
    shared = null;
    cache.clear();
  }

  public void initContextFactory(ContextFactory contextFactory) {
    factory = contextFactory;
    shared = null;
    cache.clear();
  }

  public void invalidate(int implId) {
    cache.remove(implId);
  }

  public Map<Integer, org.mozilla.javascript.Function> getCompileCacheSnapshot() {
    return new HashMap<>(cache);
  }

  private ScriptableObject scope(Context cx) {
    ScriptableObject s = shared;
    if (s == null) {
      s = cx.initStandardObjects();
      for (Map.Entry<FunctionCode, Object> e : globals.entrySet()) {
        ScriptableObject.putProperty(s, e.getKey().code(), Context.javaToJS(e.getValue(), s));
      }
      shared = s;
    }
    return s;
  }

  @Override
  public Object invoke(Function function, Object[] args) {
    ScriptFunction f = (ScriptFunction) function;
    Context cx = factory.enterContext();
    try {
      ScriptableObject scope = scope(cx);
      // the function tester gives its bodies negative ids, which a JavaScript name cannot hold
      org.mozilla.javascript.Function fn = cache.computeIfAbsent(f.getImplId(), id -> cx.compileFunction(scope,
          "function fn_" + Integer.toString(id).replace('-', 'm') + "(" + String.join(", ", f.getArgNames()) + ") {\n"
              + new RhinoPreprocessor(f.getBody()).preprocess().orElse("") + "\n" + STD + "}",
          String.valueOf(f.getName()), 0, null));
      Scriptable local = cx.newObject(scope);
      local.setPrototype(scope);
      local.setParentScope(null);
      Object[] js = new Object[args.length];
      for (int i = 0; i < args.length; i++) {
        js[i] = Context.javaToJS(args[i], local);
      }
      return unwrap(fn.call(cx, local, local, js));
    } catch (RhinoException e) {
      throw new OblevikRuntimeException("rhino function " + f.getName() + " failed: " + e.getMessage(), e);
    } finally {
      Context.exit();
    }
  }

  static Object unwrap(Object r) {
    if (r instanceof Wrapper) {
      return ((Wrapper) r).unwrap();
    }
    if (r == null || r instanceof Undefined) {
      return null;
    }
    if (r instanceof NativeArray) {
      return ((NativeArray) r).stream().map(RhinoFunctionInvoker::unwrap).toArray();
    }
    if (r instanceof CharSequence) {
      return r.toString();
    }
    if (r instanceof Scriptable && "Date".equals(((Scriptable) r).getClassName())) {
      return Context.jsToJava(r, Date.class);
    }
    return r;
  }
}
