// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.flow;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.flow.dto.FlowDto;
import io.oblevik.runtime.flow.dto.FlowStepDto;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlowInvoker {
  private OblevikEngine engine;

  public void setOblevikEngine(OblevikEngine engine) {
    this.engine = engine;
  }

  public FlowResult invoke(FlowDto flow, ParamContext ctx, Object[] args) {
    Map<String, Object> values = new LinkedHashMap<>();
    for (int i = 0; i < flow.getArguments().size(); i++) {
      values.put(flow.getArguments().get(i), i < args.length ? args[i] : null);
    }
    Map<String, Object> result = new LinkedHashMap<>();
    for (FlowStepDto step : flow.getSteps()) {
      Object[] stepArgs = step.getArguments().stream().map(a -> values.containsKey(a) ? values.get(a) : ctx.get(a)).toArray();
      Object v;
      switch (step.getType() == null ? "function" : step.getType().toLowerCase()) {
        case "parameter":
          ParamValue pv = engine.get(step.getCode(), ctx);
          v = pv == null ? null : pv.size() == 1 && pv.row(0).size() == 1 ? pv.get() : pv;
          break;
        case "flow":
          v = engine.flow(step.getCode(), ctx, stepArgs).getResult();
          break;
        default:
          v = engine.call(step.getCode(), ctx, stepArgs);
      }
      String name = step.getName() != null ? step.getName() : step.getCode();
      values.put(name, v);
      result.put(name, v);
    }
    return new FlowResult(result);
  }
}
