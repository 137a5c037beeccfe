// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.model.def;

import io.oblevik.persistence.dao.TupleDef;
import io.oblevik.persistence.sandbox.GmoSandboxEntity;

import java.util.List;

/** A context definition bundle: the context types and their GMO table mappings. */
public class BundleDef {
  private final List<GmoSandboxEntity> entities;

  public BundleDef(List<GmoSandboxEntity> entities) {
    this.entities = entities;
  }

  public List<GmoSandboxEntity> getEntities() {
    return entities;
  }

  /** The table mapping of the named type, or null when the type is unknown or has no own table. */
  public TupleDef getTupleDef(String typeName, boolean ignoreCase) {
    return entities.stream()
        .filter(e -> ignoreCase ? e.getName().equalsIgnoreCase(typeName) : e.getName().equals(typeName))
        .filter(e -> e.getTableName().isPresent())
        .map(e -> new TupleDef(e.getName(), e.getTableName().get()))
        .findFirst().orElse(null);
  }
}
