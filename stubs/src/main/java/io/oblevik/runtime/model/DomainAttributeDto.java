// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.model;

/** The stored data of one attribute value of a domain element. */
public class DomainAttributeDto {
  private final int id;
  private final String code;
  private String name;
  private String description;
  private String type;
  private String rawValue;
  private Type rawType;

  /** The owner element is known to the DomainAttribute, so elementId is not kept. */
  public DomainAttributeDto(int id, Integer elementId, String code) {
    this.id = id;
    this.code = code;
  }

  public int getId() {
    return id;
  }

  public String getCode() {
    return code;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getRawValue() {
    return rawValue;
  }

  public void setRawValue(String rawValue) {
    this.rawValue = rawValue;
  }

  public Type getRawType() {
    return rawType;
  }

  public void setRawType(Type rawType) {
    this.rawType = rawType;
  }
}
