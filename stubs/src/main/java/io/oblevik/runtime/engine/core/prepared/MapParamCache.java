// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.prepared;

import io.oblevik.runtime.model.MpParameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapParamCache implements PreparedParamCache {
  private final Map<String, PreparedParameter> map = new ConcurrentHashMap<>();

  @Override
  public void put(String uid, PreparedParameter parameter) {
    map.put(uid, parameter);
  }

  @Override
  public PreparedParameter get(String uid) {
    return map.get(uid);
  }

  @Override
  public void invalidate(String uid) {
    map.keySet().removeIf(k -> k.equals(uid) || k.startsWith(uid + "#"));
  }

  @Override
  public void invalidate(int id) {
    map.values().removeIf(p -> ((MpParameter) p.getMetadata()).getId() == id || p.getMasterId() == id);
  }

  @Override
  public void invalidate() {
    map.clear();
  }

  @Override
  public List<CacheEntry<PreparedParameter>> list() {
    List<CacheEntry<PreparedParameter>> out = new ArrayList<>();
    map.forEach((k, v) -> out.add(new CacheEntry<>(k, v)));
    return out;
  }
}
