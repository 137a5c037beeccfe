/*
 * Identifies one cached domain tree by profile, session id and set of version ids, with value
 * equality so that equal keys find the same map entry.
 */
package io.oblevik.core.domain;

import java.util.Set;

public class TreeKey {

  public final String profile;
  public final int sid;
  public final Set<Integer> versionIds;

  public TreeKey(String profile, int sid, Set<Integer> versionIds) {
    this.profile = profile;
    // Zero and negative session ids all collapse to -1, so 0 and -5 give equal keys.
    this.sid = sid > 0 ? sid : -1;
    // Stored without copying; changing the set after the key is in a map would change its hash
    // code.
    this.versionIds = versionIds != null ? versionIds : Set.of();
  }

  public TreeKey(String profile, Set<Integer> versionIds) {
    this(profile, -1, versionIds);
  }

  @Override
  public String toString() {
    // For example, profile p with no session and versions 3 and 5 prints as p:-1:[3, 5], in the
    // set's iteration order.
    return profile + ":" + sid + ":" + versionIds;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (!(o instanceof TreeKey)) {
      return false;
    } else {
      TreeKey other = (TreeKey) o;
      // canEqual lets a subclass refuse equality with a plain TreeKey, which keeps equals
      // symmetric.
      if (!other.canEqual(this)) {
        return false;
      } else if (this.sid != other.sid) {
        return false;
      } else {
        Object thisProfile = this.profile;
        Object otherProfile = other.profile;
        if (thisProfile == null) {
          if (otherProfile != null) {
            return false;
          }
        } else if (!thisProfile.equals(otherProfile)) {
          return false;
        }

        Object thisVersionIds = this.versionIds;
        Object otherVersionIds = other.versionIds;
        if (thisVersionIds == null) {
          if (otherVersionIds != null) {
            return false;
          }
        } else if (!thisVersionIds.equals(otherVersionIds)) {
          return false;
        }

        return true;
      }
    }
  }

  protected boolean canEqual(Object other) {
    return other instanceof TreeKey;
  }

  @Override
  public int hashCode() {
    int PRIME = 59;
    int result = 1;
    result = result * PRIME + this.sid;
    Object thisProfile = this.profile;
    // 43 stands in for a null field, matching equals, which also treats two null profiles as
    // equal.
    result = result * PRIME + (thisProfile == null ? 43 : thisProfile.hashCode());
    Object thisVersionIds = this.versionIds;
    result = result * PRIME + (thisVersionIds == null ? 43 : thisVersionIds.hashCode());
    return result;
  }
}
