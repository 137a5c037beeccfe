/*
 * Wraps a loaded domain tree with the times it was loaded and last read. A tree with no root is
 * stored as null, so callers treat the value as empty.
 */
package io.oblevik.core.domain;

import static io.oblevik.runtime.utils.HprDate.formatTimestamp;

import io.oblevik.runtime.model.TreeDomain;
import io.oblevik.runtime.utils.Clock;
import io.oblevik.runtime.utils.SystemClock;

public class TreeValue {

  private static final Clock SYSTEM_CLOCK = new SystemClock();

  final TreeDomain tree;
  final long loadedAt;
  /**
   * Volatile because cache reads update it while eviction may read it from another thread.
   */
  volatile long lastAccessAt;

  public TreeValue(TreeDomain tree, Clock clock) {
    this.tree = checkRoot(tree);
    this.loadedAt = clock.getTime();
    // Starting equal means a never-read entry's idle time is measured from its load.
    this.lastAccessAt = this.loadedAt;
  }

  public TreeValue(TreeDomain tree) {
    this(tree, SYSTEM_CLOCK);
  }

  public TreeValue() {
    this(null);
  }

  @Override
  public String toString() {
    return "CacheValue[loaded=" + formatTimestamp(loadedAt)
        + ", access=" + formatTimestamp(lastAccessAt)
        + ", tree=" + printTree() + "]";
  }

  private TreeDomain checkRoot(TreeDomain tree) {
    return tree != null && tree.isAnyRoot() ? tree : null;
  }

  private String printTree() {
    return tree != null ? String.valueOf(tree.getCachedRegions()) : "empty";
  }
}
