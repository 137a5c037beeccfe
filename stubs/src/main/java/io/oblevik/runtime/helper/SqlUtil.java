// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.helper;

public final class SqlUtil {
  private SqlUtil() {
  }

  public static String printInline(String sql) {
    return sql == null ? null : sql.replaceAll("\\s+", " ").trim();
  }
}
