/*
 * Engine facade whose lookups take a profile code: get reads a parameter value, call invokes a
 * function and flow runs a flow, each against a ParamContext.
 */
package pl.dormezo.mpp.mp.tordetra.proxy;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;

/**
 * Main interface for using various engine services
 */
public interface ParamService extends OblevikEngine {

    ParamValue get(String parameterName, ParamContext context, String profileCode);

    Object call(String functionName, ParamContext ctx, String profileCode, Object... args);

    Object flow(String flowName, ParamContext ctx, String profileCode, Object... args);
}
