// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.model;

public class AttributeDefinitionImpl implements AttributeDefinition {
  private final int id;
  private final String code;
  private final String name;
  private final String description;
  private final String groupName;
  private final int order;
  private final int groupOrder;
  private final Type defaultType;
  private final String defaultValue;

  public AttributeDefinitionImpl(int id, String code, String name, String description, String groupName, int order,
      int groupOrder, Type defaultType, String defaultValue) {
    this.id = id;
    this.code = code;
    this.name = name;
    this.description = description;
    this.groupName = groupName;
    this.order = order;
    this.groupOrder = groupOrder;
    this.defaultType = defaultType;
    this.defaultValue = defaultValue;
  }

  public int getId() {
    return id;
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getGroupName() {
    return groupName;
  }

  public int getOrder() {
    return order;
  }

  public int getGroupOrder() {
    return groupOrder;
  }

  @Override
  public Type getDefaultType() {
    return defaultType;
  }

  @Override
  public String getDefaultValue() {
    return defaultValue;
  }
}
