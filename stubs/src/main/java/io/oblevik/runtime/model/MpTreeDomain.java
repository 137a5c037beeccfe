// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.model;

public final class MpTreeDomain {
  private MpTreeDomain() {
  }

  public static String fullTokenResolver(String collectionCode, String elementCode) {
    return DomainTokenResolver.resolveFullToken(collectionCode, elementCode);
  }
}
