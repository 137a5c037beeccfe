// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.helper;

import java.util.Collection;
import java.util.List;

public final class ConstantsUtil {
  private static final List<String> TYPES = List.of("string", "integer", "number", "boolean", "date", "datetime");
  private static final List<String> MATCHERS = List.of("default", "in", "not", "between", "like", "gt", "ge", "lt", "le");

  private ConstantsUtil() {
  }

  public static Collection<String> getTypes() {
    return TYPES;
  }

  public static Collection<String> getMatchers() {
    return MATCHERS;
  }

  public static Collection<String> getMatchers(String type) {
    return "boolean".equalsIgnoreCase(type) ? MATCHERS.subList(0, 3) : "string".equalsIgnoreCase(type) ? MATCHERS.subList(0, 5)
        : MATCHERS.stream().filter(m -> !"like".equals(m)).toList();
  }
}
