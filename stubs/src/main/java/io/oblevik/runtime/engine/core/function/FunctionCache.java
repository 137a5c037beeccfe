// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionCache {
  private final Map<String, Object> byUid = new ConcurrentHashMap<>();
  private final Map<String, Integer> ids = new ConcurrentHashMap<>();

  public Object get(String uid) {
    return byUid.get(uid);
  }

  public void put(String uid, int functionId, Object function) {
    byUid.put(uid, function);
    ids.put(uid, functionId);
  }

  public void invalidate(int functionId) {
    ids.entrySet().removeIf(e -> {
      boolean hit = e.getValue() == functionId;
      if (hit) {
        byUid.remove(e.getKey());
      }
      return hit;
    });
  }
}
