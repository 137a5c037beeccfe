// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.utils.hash;

public enum DigestAlgorithm {
  MD5("MD5");

  private final String jcaName;

  DigestAlgorithm(String jcaName) {
    this.jcaName = jcaName;
  }

  public String getJcaName() {
    return jcaName;
  }
}
