// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.cache.UserRegionVersionProvider;
import io.oblevik.runtime.core.EffectiveVersionResolver;
import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.core.datasource.DomainCacheDao.CollectionRow;
import io.oblevik.runtime.core.datasource.DomainCacheDao.DomainData;
import io.oblevik.runtime.core.datasource.DomainCacheDao.ElementRow;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.OpenSession;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.TreeDomain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Builds domain trees from the domain tables: the head elements of the region versions in force, overlaid
 * with the elements of the user's open work session.
 */
public class MpDomainCacheProvider {
  private final DomainCacheDao dao;
  private final EffectiveVersionResolver versionResolver;
  private final UserRegionVersionProvider userRegionVersionProvider;
  private AttributeValueProvider attributeValueProvider;

  public MpDomainCacheProvider(DomainCacheDao dao, EffectiveVersionResolver versionResolver,
      UserRegionVersionProvider userRegionVersionProvider) {
    this.dao = dao;
    this.versionResolver = versionResolver;
    this.userRegionVersionProvider = userRegionVersionProvider;
  }

  public void setAttributeValueProvider(AttributeValueProvider attributeValueProvider) {
    this.attributeValueProvider = attributeValueProvider;
  }

  public AttributeValueProvider getAttributeValueProvider() {
    return attributeValueProvider;
  }

  public TreeDomain createTree(String profile, int sid, Set<Integer> versionIds) {
    List<ElementRow> selected = new ArrayList<>();
    Map<String, ElementRow> bySlot = new LinkedHashMap<>();
    for (ElementRow e : dao.getElements(profile, sid, null)) {
      if (e.regionVersionId() != null && !versionIds.contains(e.regionVersionId())) {
        continue;
      }
      // a session copy (copyFrom) replaces the head element it was made from
      String slot = !e.head() && e.copyFromId() != null ? "#" + e.copyFromId() : "#" + e.id();
      if (!e.head() || !bySlot.containsKey(slot)) {
        bySlot.put(slot, e);
      }
    }
    selected.addAll(bySlot.values());
    return new TreeDomain(profile, new DomainData(dao.getTypes(profile), dao.getCollections(profile),
        dao.getAttributeDefinitions(profile), selected, dao.getValues(profile), dao.getReferences(profile)),
        attributeValueProvider);
  }

  public TreeDomain createDomainTree(String profile, EffectiveVersionConfiguration configuration,
      Set<RegionVersion> userVersions) {
    return createTree(profile, -1, getEffectiveVersionIds(null, profile, configuration, userVersions));
  }

  public Set<Integer> getEffectiveVersionIds(String user, String profile, EffectiveVersionConfiguration configuration) {
    return getEffectiveVersionIds(user, profile, configuration,
        user == null ? Set.of() : userRegionVersionProvider.get(profile, user));
  }

  /** The versions named by the configuration, else the user's versions; the active version of every other region. */
  public Set<Integer> getEffectiveVersionIds(String user, String profile, EffectiveVersionConfiguration configuration,
      Set<RegionVersion> userVersions) {
    SortedSet<Integer> chosen = new TreeSet<>();
    if (configuration != null) {
      configuration.effectiveVersions().forEach(v -> dao.findRegionVersion(v.getProfileCode() != null ? v.getProfileCode()
          : profile, v.getRegionCode(), v.getVersion()).ifPresent(r -> chosen.add(r.id())));
    } else if (userVersions != null) {
      userVersions.forEach(v -> chosen.add(v.getId()));
    }
    SortedSet<Integer> result = new TreeSet<>(chosen);
    result.addAll(dao.getSystemVersionWithoutMy(profile, chosen));
    return result;
  }

  public Optional<OpenSession> getOpenSessionForUser(String profile, String user) {
    return user == null ? Optional.empty() : dao.findOpenSessionId(user).map(OpenSession::new);
  }

  public CacheKey createCacheKeyByConfiguration(String user, String profile, EffectiveVersionConfiguration configuration) {
    return new CacheKey(user, profile, getEffectiveVersionIds(user, profile, configuration));
  }

  public CacheKey createCacheKeyByVersions(String user, String profile, Set<Integer> versionIds) {
    return new CacheKey(user, profile, versionIds);
  }

  /** The type of the element's collection, looked up in the profile's definition. */
  public DomainObjectType getTypeForElement(String profile, int elementId) {
    List<ElementRow> rows = dao.getElements(profile, -1, elementId);
    if (rows.isEmpty()) {
      return null;
    }
    List<CollectionRow> collections = dao.getCollections(profile);
    CollectionRow collection = collections.stream().filter(c -> c.id() == rows.get(0).collectionId()).findFirst().orElse(null);
    if (collection == null) {
      return null;
    }
    DomainData definition = new DomainData(dao.getTypes(profile), collections, dao.getAttributeDefinitions(profile),
        List.of(), List.of(), List.of());
    String ownerCode = definition.types().stream().filter(t -> t.id() == collection.typeId()).map(DomainCacheDao.TypeRow::code)
        .findFirst().orElse(null);
    return new TreeDomain(profile, definition).getType(ownerCode, collection.code());
  }

  /** Reads the element again (in the user's session view) and returns its node at the given path. */
  public DomainObject reloadElement(String path, int id, DomainObjectType type, TreeDomain tree, String profile, String user) {
    int sid = getOpenSessionForUser(profile, user).map(OpenSession::getId).orElse(-1);
    return createTree(profile, sid, getEffectiveVersionIds(user, profile, null)).getObjectsByPath(path);
  }
}
