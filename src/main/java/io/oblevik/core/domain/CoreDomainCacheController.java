/*
 * Connects the domain tree cache to the database and to configured idle and lifetime limits.
 * revalidateCache passes the DAO's latest update time to the cache, which clears itself when that
 * time differs from the last one seen. evictExpiredEntries drops stale entries using the durations
 * given at construction.
 */
package io.oblevik.core.domain;

import io.oblevik.runtime.core.datasource.DomainCacheDao;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CoreDomainCacheController {

  private final CoreDomainCache coreDomainCache;
  private final DomainCacheDao dao;
  private final Duration maxIdleTime;
  private final Duration maxLiveTime;

  public CoreDomainCacheController(CoreDomainCache coreDomainCache, DomainCacheDao dao,
      Duration maxIdleTime, Duration maxLiveTime) {
    this.coreDomainCache = coreDomainCache;
    this.dao = dao;
    this.maxIdleTime = maxIdleTime;
    this.maxLiveTime = maxLiveTime;
  }

  public void revalidateCache() {
    long dbLastUpdate = getMaxLastUpdate();
    coreDomainCache.revalidate(dbLastUpdate);
  }

  public void evictExpiredEntries() {
    boolean removed = coreDomainCache.evict(maxIdleTime, maxLiveTime);

    // The cache contents are logged only when something was actually removed.
    if (removed) {
      coreDomainCache.print("after eviction");
    }
  }

  public CoreDomainCache cache() {
    return coreDomainCache;
  }

  private long getMaxLastUpdate() {
    return dao.getMaxLastUpdate().getTime();
  }
}
