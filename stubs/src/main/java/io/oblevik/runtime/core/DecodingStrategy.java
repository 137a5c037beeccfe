// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.core;

import io.oblevik.runtime.constants.ReferencePrefix;
import io.oblevik.runtime.decoder.Cascade;
import io.oblevik.runtime.decoder.FunctionCascadeParser;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;

public class DecodingStrategy {
  private OblevikEngine engine;

  public void setEngine(OblevikEngine engine) {
    this.engine = engine;
  }

  public Object decode(String source, ParamContext ctx, StdFunctionInterceptor interceptor) {
    Cascade c = new FunctionCascadeParser().parse(source.substring(3));
    Object[] args = c.getArgs().stream().map(a -> a.startsWith("'") ? a.replace("'", "") : ctx.get(a)).toArray();
    if (source.startsWith(ReferencePrefix.PARAMETER)) {
      ParamValue pv = engine.get(c.getParamCode(), ctx);
      return pv == null ? null : pv.get();
    }
    return interceptor != null ? interceptor.invoke(c.getFunctionCode(), ctx, args) : engine.call(c.getFunctionCode(), ctx, args);
  }
}
