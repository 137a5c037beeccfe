// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.sandbox;

import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.model.def.BundleDef;

import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;

/** Loads the context definition of a profile; both results are null when the profile has no definition. */
public class GmoSandboxLoader {
  private final GmoSandboxDao dao;

  public GmoSandboxLoader(GmoSandboxDao dao) {
    this.dao = dao;
  }

  public BundleDef getDefinition(String profile, boolean attributes, boolean suggestedValues) {
    GmoSandbox sandbox = getSandbox(profile, attributes, suggestedValues);
    return sandbox == null ? null : new BundleDef(sandbox.getEntities());
  }

  public GmoSandbox getSandbox(String profile, boolean attributes, boolean suggestedValues) {
    try {
      Integer id = dao.findDefinitionId(profile);
      if (id == null) {
        return null;
      }
      List<GmoSandboxEntity> entities = new ArrayList<>(dao.findEntities(id, attributes, suggestedValues));
      return new GmoSandbox(id, entities);
    } catch (DataAccessException e) {
      throw new OblevikPersistenceException("Cannot load the context definition of profile " + profile, e);
    }
  }
}
