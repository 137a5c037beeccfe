// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.rhino;

public class RhinoStr {
  public boolean isBlank(String s) {
    return s == null || s.isBlank();
  }

  public String trim(String s) {
    return s == null ? null : s.trim();
  }

  public String upper(String s) {
    return s == null ? null : s.toUpperCase();
  }

  public String lower(String s) {
    return s == null ? null : s.toLowerCase();
  }
}
