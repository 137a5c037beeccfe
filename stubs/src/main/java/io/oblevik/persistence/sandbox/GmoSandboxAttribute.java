// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.sandbox;

/** An attribute of a context type: a simple (parameter) type or another context type, single or collection. */
public class GmoSandboxAttribute {
  private final int id;
  private final String name;
  private final String description;
  private final String type;
  private final boolean collection;
  private final String columnName;
  private final String gmoBinding;
  private boolean simpleType;
  private GmoSandboxSuggestedValue suggestedValue;

  public GmoSandboxAttribute(int id, String name, String description, String type, boolean collection, String columnName,
      String gmoBinding) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.type = type;
    this.collection = collection;
    this.columnName = columnName;
    this.gmoBinding = gmoBinding;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getType() {
    return type;
  }

  public boolean isCollection() {
    return collection;
  }

  public String getColumnName() {
    return columnName;
  }

  public String getGmoBinding() {
    return gmoBinding;
  }

  public boolean isColumnMapping() {
    return columnName != null;
  }

  public boolean isSimpleType() {
    return simpleType;
  }

  void setSimpleType(boolean simpleType) {
    this.simpleType = simpleType;
  }

  public GmoSandboxSuggestedValue getSuggestedValue() {
    return suggestedValue;
  }

  public void setSuggestedValue(GmoSandboxSuggestedValue suggestedValue) {
    this.suggestedValue = suggestedValue;
  }

  @Override
  public String toString() {
    return name + ":" + type + (collection ? "[]" : "") + (columnName != null ? " column=" + columnName : "")
        + (gmoBinding != null ? " gmo=" + gmoBinding : "");
  }
}
