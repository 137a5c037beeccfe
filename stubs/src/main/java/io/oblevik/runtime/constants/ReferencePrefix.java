// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.constants;

public final class ReferencePrefix {
  public static final String PARAMETER = "$p ";
  public static final String FUNCTION = "$f ";

  private ReferencePrefix() {
  }

  public static boolean isReference(String source) {
    return source != null && (source.startsWith(PARAMETER) || source.startsWith(FUNCTION));
  }
}
