// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.constants.FunctionCode;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.rhino.RhinoDate;
import io.oblevik.runtime.rhino.RhinoDomain;
import io.oblevik.runtime.rhino.RhinoMath;
import io.oblevik.runtime.rhino.RhinoStr;
import io.oblevik.runtime.rhino.RhinoType;
import io.oblevik.runtime.rhino.RhinoUtil;
import java.util.EnumMap;
import java.util.Map;

final class Globals {
  private Globals() {
  }

  static Map<FunctionCode, Object> standard(String language) {
    Map<FunctionCode, Object> m = new EnumMap<>(FunctionCode.class);
    m.put(FunctionCode.LOG, new FunctionLoggerCreator().create(language, FunctionLogLevel.getDefault()));
    m.put(FunctionCode.DATE, new RhinoDate());
    m.put(FunctionCode.MATH, new RhinoMath());
    m.put(FunctionCode.STR, new RhinoStr());
    m.put(FunctionCode.UTIL, new RhinoUtil());
    m.put(FunctionCode.TYPE, new RhinoType());
    m.put(FunctionCode.DOMAIN, new RhinoDomain());
    return m;
  }
}
