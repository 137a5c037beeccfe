// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.prepared;

import java.util.List;

public interface PreparedParamCache {
  void put(String uid, PreparedParameter parameter);

  PreparedParameter get(String uid);

  void invalidate(String uid);

  void invalidate(int id);

  void invalidate();

  List<CacheEntry<PreparedParameter>> list();
}
