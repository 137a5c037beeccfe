// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.domain;

/** The user whose work session the domain cache should show; null or blank means the head. */
@FunctionalInterface
public interface SessionProvider {

  String getUsername();
}
