// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.model;

/** An attribute declared by a domain type. */
public interface AttributeDefinition {
  String getCode();

  String getName();

  String getDescription();

  String getGroupName();

  String getDefaultValue();

  Type getDefaultType();
}
