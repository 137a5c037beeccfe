// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.sandbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** The context types of one profile. */
public class GmoSandbox {
  private final int id;
  private final List<GmoSandboxEntity> entities;

  public GmoSandbox(int id, Collection<GmoSandboxEntity> entities) {
    this.id = id;
    this.entities = new ArrayList<>(entities);
    markSimpleTypes(this.entities);
  }

  /** An attribute whose type names no entity of the sandbox has a simple (parameter) type. */
  static void markSimpleTypes(List<GmoSandboxEntity> entities) {
    entities.forEach(e -> e.getAttributes().forEach(
        a -> a.setSimpleType(entities.stream().noneMatch(x -> x.getName().equals(a.getType())))));
  }

  public int getId() {
    return id;
  }

  public List<GmoSandboxEntity> getEntities() {
    return entities;
  }

  /** Root first, then by name; attributes by name. */
  public void sort() {
    entities.sort(Comparator.comparing((GmoSandboxEntity e) -> !e.isRoot()).thenComparing(GmoSandboxEntity::getName));
    entities.forEach(e -> e.getAttributes().sort(Comparator.comparing(GmoSandboxAttribute::getName)));
  }
}
