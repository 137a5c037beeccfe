// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.model;

import java.util.List;

/** A collection (id, code) of the parent type, holding elements of typeCode; the root type has a null id. */
public class DomainObjectTypeImpl implements DomainObjectType {
  private final Integer id;
  private final String code;
  private final String name;
  private final int order;
  private final String parentTypeCode;
  private final String typeCode;
  final String typeNature;
  private final boolean multiple;
  private final boolean visible;
  private final List<DomainObjectType> childrenTypes;
  private final List<AttributeDefinition> attributeDefinitions;

  public DomainObjectTypeImpl(Integer id, String code, String name, int order, String parentTypeCode, String typeCode,
      String typeNature, boolean multiple, boolean visible, List<DomainObjectType> childrenTypes,
      List<AttributeDefinition> attributeDefinitions) {
    this.id = id;
    this.code = code;
    this.name = name;
    this.order = order;
    this.parentTypeCode = parentTypeCode;
    this.typeCode = typeCode;
    this.typeNature = typeNature;
    this.multiple = multiple;
    this.visible = visible;
    this.childrenTypes = childrenTypes;
    this.attributeDefinitions = attributeDefinitions;
  }

  public Integer getId() {
    return id;
  }

  @Override
  public String getCode() {
    return code;
  }

  public String getName() {
    return name;
  }

  public int getOrder() {
    return order;
  }

  public String getParentTypeCode() {
    return parentTypeCode;
  }

  public String getTypeCode() {
    return typeCode;
  }

  @Override
  public String getCollectionType() {
    return typeCode;
  }

  public boolean isMultiple() {
    return multiple;
  }

  public boolean isVisible() {
    return visible;
  }

  @Override
  public List<DomainObjectType> getChildrenTypes() {
    return childrenTypes;
  }

  @Override
  public List<AttributeDefinition> getAttributeDefinitions() {
    return attributeDefinitions;
  }

  @Override
  public String toString() {
    return parentTypeCode + "." + code + "[" + typeCode + "]";
  }
}
