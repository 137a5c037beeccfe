// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.exception;

public class MissingActiveVersionException extends OblevikRuntimeException {
  public MissingActiveVersionException(String profile, String region) {
    super("No active version for region " + region + " in profile " + profile);
  }
}
