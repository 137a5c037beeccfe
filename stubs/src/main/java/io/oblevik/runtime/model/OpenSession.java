// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model;

public class OpenSession {
  private final int id;

  public OpenSession(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}
