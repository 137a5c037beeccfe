// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model;

public final class DomainTokenResolver {
  private DomainTokenResolver() {
  }

  public static String resolveFullToken(String collectionCode, String elementCode) {
    return collectionCode + "[" + elementCode + "]";
  }
}
