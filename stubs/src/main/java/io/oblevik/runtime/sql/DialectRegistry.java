// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sql;

public final class DialectRegistry {
  private static final DialectTemplate TEMPLATE = new DialectTemplate(new OblevikDialect());

  private DialectRegistry() {
  }

  public static DialectTemplate getDialectTemplate() {
    return TEMPLATE;
  }

  public static OblevikDialect getDialect() {
    return TEMPLATE.getDialect();
  }
}
