// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.sandbox;

/** How a context attribute is stored in the GMO tables. */
public enum SandboxAttrGmoPersistence {
  NO, YES, GENERIC, DB_COLUMN
}
