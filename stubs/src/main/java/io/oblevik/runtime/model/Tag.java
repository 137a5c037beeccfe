// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model;

public class Tag {
  private final Integer id;
  private final String name;
  private final String description;
  private final boolean active;
  private final boolean accessControl;

  public Tag(Integer id, String name, String description, boolean active, boolean accessControl) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.active = active;
    this.accessControl = accessControl;
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isAccessControl() {
    return accessControl;
  }
}
