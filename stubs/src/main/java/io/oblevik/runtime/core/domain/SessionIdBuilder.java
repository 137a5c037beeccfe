// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.domain;

/** Key of a user's session state in a profile. */
public final class SessionIdBuilder {

  private SessionIdBuilder() {
  }

  public static String getId(String user, String profile) {
    return user + "@" + profile;
  }
}
