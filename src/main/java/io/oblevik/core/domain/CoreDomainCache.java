/*
 * Holds loaded domain trees in a concurrent map keyed by profile, session id and version ids, and
 * stamps each value with its load and last-access times. A lookup either returns the stored value
 * or builds one through a supplied loader and stores it. Entries leave the map in four ways: a
 * full clear, a per-profile removal, a clear triggered when the database's last-update time
 * changes, or eviction by idle time and lifetime.
 */
package io.oblevik.core.domain;

import static io.oblevik.runtime.utils.HprDate.formatTimestamp;

import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.model.TreeDomain;
import io.oblevik.runtime.utils.Clock;
import io.oblevik.runtime.utils.SystemClock;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

@Slf4j
public class CoreDomainCache {

  /**
   * Shared across threads; ConcurrentHashMap lets lookups, puts and removeIf-based removals run
   * without external locking.
   */
  private final Map<TreeKey, TreeValue> treeCache = new ConcurrentHashMap<>();
  private final Clock clock;
  /**
   * Last database update time seen by revalidate; it starts at 0, so the first call with any other
   * value clears the map.
   */
  private volatile long timestamp;

  public CoreDomainCache(Clock clock) {
    this.clock = clock;
  }

  public CoreDomainCache() {
    this(new SystemClock());
  }

  @Nullable
  public TreeValue get(TreeKey key) {
    TreeValue value = treeCache.get(key);
    if (value != null) {
      // Refreshing the access time on every hit keeps an entry that is in use from idle eviction.
      value.lastAccessAt = clock.getTime();
    }

    return value;
  }

  @NonNull
  public TreeValue get(TreeKey key, Supplier<TreeDomain> loader) {
    TreeValue value = get(key);
    if (value == null) {
      // A loader result without a root is stored as a value with a null tree, so the same key does
      // not reload until its entry is removed.
      value = new TreeValue(loader.get());
      put(key, value);
    }

    return value;
  }

  public boolean hasRootInCache(String profile) {
    // The tree is checked as well as the profile because a key can be cached with an empty value.
    return treeCache.entrySet().stream()
        .anyMatch(entry -> Objects.equals(entry.getKey().profile, profile)
            && entry.getValue().tree != null);
  }

  void put(TreeKey key, TreeValue value) {
    treeCache.put(key, value);
    // Logs every entry at info level after each insertion.
    print("after put");
  }

  public Set<String> getProfiles() {
    // Keys with the same profile but a different session or version set collapse to one profile
    // name.
    return treeCache.keySet().stream()
        .map(key -> key.profile)
        .collect(Collectors.toSet());
  }

  public int size() {
    return treeCache.size();
  }

  public void invalidate() {
    treeCache.clear();
    log.info("cache invalidated");
  }

  public void invalidateProfile(String profile) {
    treeCache.keySet().removeIf(key -> Objects.equals(key.profile, profile));
    log.info("cache invalidated for profile: {}", profile);
  }

  public void revalidate(long dbLastUpdate) {
    // Any difference, earlier or later, triggers a full clear; an equal time leaves the cache
    // alone.
    if (dbLastUpdate != timestamp) {
      log.info("revalidating, cache={}, db={}", formatTimestamp(timestamp),
          formatTimestamp(dbLastUpdate));
      invalidate();
      timestamp = dbLastUpdate;
    }
  }

  public boolean evict(Duration maxIdle, Duration maxLive) {
    long maxIdleMillis = maxIdle.toMillis();
    long maxLiveMillis = maxLive.toMillis();
    long now = clock.getTime();

    // removeIf on the entry view removes from the map itself and returns true when at least one
    // entry was dropped.
    return treeCache.entrySet().removeIf(
        entry -> isEligibleForEviction(entry, now, maxIdleMillis, maxLiveMillis));
  }

  private boolean isEligibleForEviction(Map.Entry<TreeKey, TreeValue> entry,
      long now, long maxIdle, long maxLive) {
    TreeValue value = entry.getValue();
    TreeKey key = entry.getKey();
    // Comparisons are strict: with maxIdle at 600000 ms, an entry idle exactly 600000 ms stays and
    // one idle 600001 ms is removed. When both limits are exceeded, the idle check wins, so only
    // the idle reason is logged.
    if (now - value.lastAccessAt > maxIdle) {
      log.info("idle time exceeded for: {} -> {}", key, value);
      return true;
    }
    if (now - value.loadedAt > maxLive) {
      log.info("live time exceeded for: {} -> {}", key, value);
      return true;
    }
    return false;
  }

  public void print(String msg) {
    log.info("domain tree cache [{}]", msg);
    treeCache.forEach((key, value) -> log.info("{}  ->   {}", key, value));
  }

  @Override
  public String toString() {
    return "CoreDomainCache[size=" + size()
        + ", timestamp=" + formatTimestamp(timestamp)
        + ", entries=" + Printer.print(treeCache.entrySet(), "cached entries");
  }
}
