// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.utils;

public class SystemClock implements Clock {
  @Override
  public long getTime() {
    return System.currentTimeMillis();
  }
}
