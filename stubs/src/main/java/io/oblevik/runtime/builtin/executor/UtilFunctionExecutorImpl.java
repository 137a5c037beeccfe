// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.builtin.executor;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;
import io.oblevik.runtime.rhino.RhinoUtil;

public final class UtilFunctionExecutorImpl implements UtilFunctionExecutor {
  public static final UtilFunctionExecutor INSTANCE = new UtilFunctionExecutorImpl();

  private UtilFunctionExecutorImpl() {
  }

  @Override
  public Collection<String> supportedFunctions() {
    return Arrays.stream(RhinoUtil.class.getDeclaredMethods()).map(m -> m.getName()).sorted().distinct().collect(Collectors.toList());
  }
}
