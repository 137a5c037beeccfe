// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.model;

import java.util.List;

/** A collection of a domain type: its code, the type of its elements and what that type declares. */
public interface DomainObjectType {
  String getCode();

  String getCollectionType();

  List<DomainObjectType> getChildrenTypes();

  List<AttributeDefinition> getAttributeDefinitions();
}
