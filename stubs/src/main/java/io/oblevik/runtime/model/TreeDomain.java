// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.model;

import io.oblevik.runtime.core.datasource.DomainCacheDao.AttributeDefRow;
import io.oblevik.runtime.core.datasource.DomainCacheDao.CollectionRow;
import io.oblevik.runtime.core.datasource.DomainCacheDao.DomainData;
import io.oblevik.runtime.core.datasource.DomainCacheDao.ElementRow;
import io.oblevik.runtime.core.datasource.DomainCacheDao.ReferenceRow;
import io.oblevik.runtime.core.datasource.DomainCacheDao.TypeRow;
import io.oblevik.runtime.core.datasource.DomainCacheDao.ValueRow;
import io.oblevik.runtime.core.domain.AttributeValueProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * The domain of one profile: the collections of its types and the element tree under a root (id null) of the root type.
 * Paths are "/coll[code]/coll[code]/"; a token without "[code]" takes the first element of that collection.
 * The tree is invalid when an element has no collection or parent in it, or a reference path leads nowhere.
 */
public class TreeDomain {
  private final String profile;
  private final Map<String, DomainObjectType> typesByCodes = new LinkedHashMap<>();
  private final List<DomainObjectType> rootTypes;
  private final DomainObjectImpl root;
  private final Set<String> cachedRegions = new TreeSet<>();
  private boolean valid = true;

  public TreeDomain(String profile, DomainData data) {
    this(profile, data, null);
  }

  public TreeDomain(String profile, DomainData data, AttributeValueProvider valueProvider) {
    this.profile = profile;
    Map<Integer, TypeRow> types = new HashMap<>();
    data.types().forEach(t -> types.put(t.id(), t));
    Map<Integer, List<AttributeDefinition>> defs = new HashMap<>();
    for (AttributeDefRow a : data.attributes()) {
      defs.computeIfAbsent(a.typeId(), k -> new ArrayList<>()).add(new AttributeDefinitionImpl(a.id(), a.code(), a.name(),
          a.description(), a.groupName(), a.order(), a.groupOrder(), type(a.defaultRefType(), null), a.defaultRefName()));
    }
    Map<Integer, List<DomainObjectType>> byOwner = new HashMap<>();
    Map<Integer, DomainObjectTypeImpl> collections = new HashMap<>();
    for (CollectionRow c : data.collections()) {
      TypeRow owner = types.get(c.typeId());
      TypeRow element = types.get(c.collectionTypeId());
      if (owner != null && element != null) {
        DomainObjectTypeImpl t = new DomainObjectTypeImpl(c.id(), c.code(), c.name(), c.order(), owner.code(), element.code(),
            element.nature(), c.multiple(), c.visible(), byOwner.computeIfAbsent(element.id(), k -> new ArrayList<>()),
            defs.computeIfAbsent(element.id(), k -> new ArrayList<>()));
        byOwner.computeIfAbsent(owner.id(), k -> new ArrayList<>()).add(t);
        collections.put(c.id(), t);
        typesByCodes.put(owner.code() + "/" + c.code(), t);
      }
    }
    TypeRow rootRow = data.types().stream().filter(TypeRow::root).findFirst().orElse(null);
    rootTypes = rootRow == null ? List.of() : byOwner.computeIfAbsent(rootRow.id(), k -> new ArrayList<>());
    root = rootRow == null ? null : new DomainObjectImpl(null, "", rootRow.name(), rootRow.description(), null,
        new DomainObjectTypeImpl(null, rootRow.code(), rootRow.name(), 0, null, rootRow.code(), rootRow.nature(), false, true,
            rootTypes, defs.computeIfAbsent(rootRow.id(), k -> new ArrayList<>())),
        new RegionCached(null, null, null), null, true, 0, List.of());
    if (root == null) {
      return;
    }
    Map<Integer, DomainObjectImpl> elements = new LinkedHashMap<>();
    Map<Integer, DomainObjectImpl> copies = new HashMap<>();
    for (ElementRow e : data.elements()) {
      DomainObjectTypeImpl collection = collections.get(e.collectionId());
      if (collection == null) {
        valid = false;
        continue;
      }
      DomainObjectImpl o = new DomainObjectImpl(e.id(), e.code(), e.name(), e.description(), collection, collection,
          new RegionCached(e.regionCode(), e.regionVersionId(), e.versionNumber()), e.copyFromId(), e.head(), e.sessionId(),
          List.of());
      o.valueProvider = valueProvider;
      elements.put(e.id(), o);
      if (e.copyFromId() != null) {
        copies.put(e.copyFromId(), o);
      }
      if (e.regionCode() != null) {
        cachedRegions.add(e.regionCode() + "/" + e.versionNumber());
      }
    }
    for (ElementRow e : data.elements()) {
      DomainObjectImpl o = elements.get(e.id());
      // a session copy stands in for the head element it was copied from
      DomainObjectImpl parent = e.parentId() == null ? root : elements.getOrDefault(e.parentId(), copies.get(e.parentId()));
      if (o != null && parent != null) {
        parent.addChildren(List.of(o));
      } else if (o != null) {
        valid = false;
      }
    }
    for (ValueRow v : data.values()) {
      DomainObjectImpl o = elements.get(v.elementId());
      if (o != null) {
        DomainAttributeDto dto = new DomainAttributeDto(v.id(), v.elementId(), v.code());
        dto.setName(v.name());
        dto.setDescription(v.description());
        dto.setType(v.type());
        dto.setRawType(type(v.refType(), Type.LITERAL));
        dto.setRawValue(v.refName());
        (v.typeAttributeId() == null ? o.dynamicAttributes : o.attributes).put(v.code(), new DomainAttribute(dto, o, valueProvider));
      }
    }
    for (ReferenceRow r : data.references()) {
      DomainObjectImpl parent = elements.getOrDefault(r.parentId(), copies.get(r.parentId()));
      DomainObjectImpl target = (DomainObjectImpl) getObjectsByPath(r.path());
      if (parent != null && target != null && collections.containsKey(r.collectionId())) {
        parent.addReference(target, collections.get(r.collectionId()).getCode());
      } else if (parent != null) {
        valid = false;
      }
    }
  }

  private static Type type(String name, Type otherwise) {
    return StringUtils.isBlank(name) ? otherwise : Type.valueOf(name);
  }

  public DomainObject getObjectsByPath(String path) {
    DomainObjectImpl node = root;
    for (String token : tokens(path)) {
      if (node == null) {
        return null;
      }
      int bracket = token.indexOf('[');
      String collection = bracket < 0 ? token : token.substring(0, bracket);
      String code = bracket < 0 ? null : StringUtils.removeEnd(token.substring(bracket + 1), "]");
      DomainObjectImpl parent = node;
      node = parent.getChildren().stream().filter(c -> parent.inCollection(c, collection) && (code == null || code.equals(c.getCode())))
          .findFirst().orElse(null);
    }
    return node;
  }

  private static List<String> tokens(String path) {
    return path == null ? List.of() : Arrays.asList(StringUtils.split(path, '/'));
  }

  public List<DomainObjectType> getRootTypes() {
    return rootTypes;
  }

  public DomainObjectType getType(String parentTypeCode, String collectionCode) {
    return typesByCodes.get(parentTypeCode + "/" + collectionCode);
  }

  public Map<String, DomainObjectType> getTypesByCodes() {
    return typesByCodes;
  }

  public boolean isAnyRoot() {
    return root != null;
  }

  public boolean isRootPath(String path) {
    return tokens(path).isEmpty();
  }

  public boolean isValid() {
    return valid;
  }

  /** Puts the element in place of the root child at the path; a null element only removes it. */
  public void reloadRootElement(String path, DomainObjectImpl element) {
    DomainObject old = getObjectsByPath(path);
    if (old != null && !isRootPath(path)) {
      root.removeChild((DomainObjectImpl) old);
    }
    if (element != null && root != null) {
      root.addChildren(List.of(element));
    }
  }

  public Set<String> getCachedRegions() {
    return cachedRegions;
  }

  @Override
  public String toString() {
    return "TreeDomain[profile=" + profile + ", regions=" + cachedRegions + ", valid=" + valid + "]";
  }
}
