// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.util;

@FunctionalInterface
public interface Formatter {
  String format(Object obj);
}
