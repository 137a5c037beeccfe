// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.domain;

import java.util.Set;

/** A session tree: user, profile and the region versions in force. */
public record CacheKey(String user, String profile, Set<Integer> versionIds) {
}
