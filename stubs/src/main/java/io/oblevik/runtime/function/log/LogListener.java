// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.function.log;

import org.slf4j.event.Level;

public interface LogListener {
  void listen(Level level, String msg);
}
