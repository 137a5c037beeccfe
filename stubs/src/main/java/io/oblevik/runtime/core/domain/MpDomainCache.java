// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.model.DomainObject;

import org.apache.commons.lang3.StringUtils;

/** The domain cache seen by the engine: the user's session tree when a user is known, else the head tree. */
public class MpDomainCache implements DomainCache {
  protected DomainCacheAccess domainCacheManager;
  protected SessionProvider sessionProvider;

  public void setDomainCacheManager(DomainCacheAccess domainCacheManager) {
    this.domainCacheManager = domainCacheManager;
  }

  public void setSessionProvider(SessionProvider sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  @Override
  public DomainObject getDomain(String profile, String path) {
    String code = normalizeCode(profile);
    String normalized = normalizePath(path);
    return isUserRelated() ? domainCacheManager.getSessionElementByPath(code, sessionProvider.getUsername(), normalized)
        : domainCacheManager.getByPath(code, normalized, null);
  }

  public DomainObject getDomainWithAllVersions(String profile, String path) {
    return domainCacheManager.getByPath(normalizeCode(profile), normalizePath(path), null);
  }

  /** Drops all cached trees; they are rebuilt on the next read. */
  public void invalidateCache() {
    domainCacheManager.invalidateAllCaches();
  }

  protected String normalizeCode(String code) {
    return StringUtils.trimToEmpty(code);
  }

  /** Paths end with "/" and have no leading "/". */
  protected String normalizePath(String path) {
    String p = StringUtils.removeStart(StringUtils.trimToEmpty(path), "/");
    return p.isEmpty() || p.endsWith("/") ? p : p + "/";
  }

  public boolean isHeadRelated() {
    return sessionProvider == null || StringUtils.isBlank(sessionProvider.getUsername());
  }

  public boolean isUserRelated() {
    return !isHeadRelated();
  }
}
