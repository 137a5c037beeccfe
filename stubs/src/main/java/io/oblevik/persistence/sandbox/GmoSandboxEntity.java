// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.sandbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A context type with its attributes; the root type is the context model itself. */
public class GmoSandboxEntity {
  private final int id;
  private final String name;
  private final String desc;
  private final boolean root;
  private final String tableName;
  private final List<GmoSandboxAttribute> attributes = new ArrayList<>();

  public GmoSandboxEntity(int id, String name, String desc, boolean root, String tableName) {
    this.id = id;
    this.name = name;
    this.desc = desc;
    this.root = root;
    this.tableName = tableName;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDesc() {
    return desc;
  }

  public boolean isRoot() {
    return root;
  }

  public Optional<String> getTableName() {
    return Optional.ofNullable(tableName);
  }

  public List<GmoSandboxAttribute> getAttributes() {
    return attributes;
  }

  public GmoSandboxAttribute findAttribute(String attrName) {
    return attributes.stream().filter(a -> a.getName().equals(attrName)).findFirst().orElse(null);
  }

  public String toStringInline() {
    return (root ? "root " : "") + name + (tableName != null ? " table=" + tableName : "") + " " + attributes;
  }

  @Override
  public String toString() {
    return "GmoSandboxEntity[" + toStringInline() + "]";
  }
}
