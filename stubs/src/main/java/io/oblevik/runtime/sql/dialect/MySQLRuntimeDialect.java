// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sql.dialect;

import io.oblevik.runtime.sql.OblevikDialect;

public class MySQLRuntimeDialect extends OblevikDialect {
  @Override
  public String column(String name) {
    return "`" + name + "`";
  }

  @Override
  public String selectFromSequence(String sequence) {
    return "select nextval(" + sequence + ")";
  }
}
