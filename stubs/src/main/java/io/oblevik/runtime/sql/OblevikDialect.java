// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.sql;

public class OblevikDialect {
  public String table(String name) {
    return name;
  }

  public String column(String name) {
    return name;
  }

  public String selectFromSequence(String sequence) {
    return "select next value for " + sequence + " from (values(0))";
  }
}
