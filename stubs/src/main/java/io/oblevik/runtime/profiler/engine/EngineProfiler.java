// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.profiler.engine;

import io.oblevik.runtime.profiler.CommonProfiler;
import io.oblevik.runtime.profiler.ProfilerStat;
import java.util.List;

public enum EngineProfiler {
  PARAMETER, FUNCTION;

  private final CommonProfiler invokeProfiler = new CommonProfiler();
  private final CommonProfiler loadProfiler = new CommonProfiler();

  public CommonProfiler getInvokeProfiler() {
    return invokeProfiler;
  }

  public CommonProfiler getLoadProfiler() {
    return loadProfiler;
  }

  public List<ProfilerStat> getInvokeStats() {
    return invokeProfiler.getStatistics();
  }

  public List<ProfilerStat> getLoadStats() {
    return loadProfiler.getStatistics();
  }
}
