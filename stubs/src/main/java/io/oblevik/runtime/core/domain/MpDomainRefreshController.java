// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.core.datasource.DomainCacheDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Tells whether the domain data changed since the trees were built, from the last-update markers of the tables. */
public class MpDomainRefreshController {
  protected final DomainCacheDao dao;
  private final Map<String, Date> headTimestamps = new ConcurrentHashMap<>();
  private final Map<String, Date> sessionTimestamps = new ConcurrentHashMap<>();
  private final Map<String, Date> definitionTimestamps = new ConcurrentHashMap<>();

  public MpDomainRefreshController(DomainCacheDao dao) {
    this.dao = dao;
  }

  public boolean wasSomethingChange(String profile, String user) {
    String id = SessionIdBuilder.getId(user, profile);
    return !Objects.equals(dao.getLastUpdateForProfile(profile), headTimestamps.get(profile))
        || !Objects.equals(getSessionProfileChangeTimestamp(profile, user), sessionTimestamps.get(id))
        || !Objects.equals(dao.getDefinitionLastUpdateInProfile(profile), definitionTimestamps.get(id));
  }

  public boolean wasSomethingChange(Set<String> profiles) {
    return profiles.stream().anyMatch(this::wasSomethingChangeInHead);
  }

  public boolean wasSomethingChangeInHead(String profile) {
    return !Objects.equals(dao.getLastUpdateForProfile(profile), headTimestamps.get(profile));
  }

  public void updateTimestampsForProfile(String profile) {
    put(headTimestamps, profile, dao.getLastUpdateForProfile(profile));
  }

  public void synchronizeStateCheckers(String profile, String user) {
    updateTimestampsForProfile(profile);
    synchronizeSessionStateCheckers(profile, user);
    put(definitionTimestamps, SessionIdBuilder.getId(user, profile), dao.getDefinitionLastUpdateInProfile(profile));
  }

  public void synchronizeSessionStateCheckers(String profile, String user) {
    put(sessionTimestamps, SessionIdBuilder.getId(user, profile), getSessionProfileChangeTimestamp(profile, user));
  }

  /** Last change made in the user's open work session of the profile, the epoch without one. */
  public Date getSessionProfileChangeTimestamp(String profile, String user) {
    return dao.getSessionLastUpdate(profile, user);
  }

  public String print(Date date) {
    return date == null ? "null" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
  }

  private static void put(Map<String, Date> map, String key, Date value) {
    if (value == null) {
      map.remove(key);
    } else {
      map.put(key, value);
    }
  }
}
