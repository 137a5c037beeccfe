// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.dao;

/** The GMO table mapping of one context type. */
public class TupleDef {
  private final String typeName;
  private final String tableName;

  public TupleDef(String typeName, String tableName) {
    this.typeName = typeName;
    this.tableName = tableName;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getTableName() {
    return tableName;
  }
}
