// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.sandbox;

import io.oblevik.persistence.model.def.BundleDef;

/** Turns a parsed definition into a sandbox, so it can be compared with the stored one. */
public class SandboxConverter {

  public GmoSandbox createSandbox(BundleDef def) {
    return new GmoSandbox(0, def.getEntities());
  }
}
