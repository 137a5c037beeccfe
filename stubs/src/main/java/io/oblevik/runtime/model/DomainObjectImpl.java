// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.model;

import io.oblevik.runtime.core.domain.AttributeValueProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A domain element (the root has a null id and no collection). Its children are its real children and the elements
 * referenced from its collections; getPath() shortens its own token to the collection code in a single collection.
 */
public class DomainObjectImpl implements DomainObject {
  private final Integer id;
  private final String code;
  private final String name;
  private final String description;
  private final DomainObjectTypeImpl collection;
  private final DomainObjectTypeImpl type;
  private final RegionCached region;
  private final Integer copyFrom;
  private final boolean head;
  private final int sessionId;
  private final List<Tag> tags;
  private DomainObjectImpl parent;
  private final Set<DomainObjectImpl> children = new LinkedHashSet<>();
  private final Map<Integer, String> references = new LinkedHashMap<>();
  final Map<String, DomainAttribute> attributes = new LinkedHashMap<>();
  final Map<String, DomainAttribute> dynamicAttributes = new LinkedHashMap<>();
  AttributeValueProvider valueProvider;

  public DomainObjectImpl(Integer id, String code, String name, String description, DomainObjectTypeImpl collection,
      DomainObjectTypeImpl type, RegionCached region, Integer copyFrom, boolean head, int sessionId, List<Tag> tags) {
    this.id = id;
    this.code = code;
    this.name = name;
    this.description = description;
    this.collection = collection;
    this.type = type;
    this.region = region;
    this.copyFrom = copyFrom;
    this.head = head;
    this.sessionId = sessionId;
    this.tags = tags;
  }

  @Override
  public Integer getId() {
    return id;
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public RegionCached getRegion() {
    return region;
  }

  public boolean isRoot() {
    return collection == null;
  }

  @Override
  public String getPath() {
    return isRoot() ? "/" : parentPath(parent.getFullPath())
        + (collection.isMultiple() ? DomainTokenResolver.resolveFullToken(collection.getCode(), code) : collection.getCode());
  }

  public String getFullPath() {
    return isRoot() ? "/" : parentPath(parent.getFullPath()) + DomainTokenResolver.resolveFullToken(collection.getCode(), code);
  }

  private static String parentPath(String path) {
    return path.endsWith("/") ? path : path + "/";
  }

  public Integer getParentId() {
    return parent == null ? null : parent.getId();
  }

  public DomainObjectType getCollection() {
    return collection;
  }

  public DomainObjectType getTypeCollection() {
    return type;
  }

  public String getCollectionCodeOrNull() {
    return collection == null ? null : collection.getCode();
  }

  public String getCollectionType() {
    return type.getTypeCode();
  }

  public String getTypeCode() {
    return type.getTypeCode();
  }

  public String getTypeNature() {
    return type.typeNature;
  }

  public Integer getCopyFrom() {
    return copyFrom;
  }

  public boolean isHead() {
    return head;
  }

  public int getSessionId() {
    return sessionId;
  }

  public List<Tag> getTagList() {
    return tags;
  }

  public List<String> getTagsName() {
    return tags.stream().map(Tag::getName).collect(Collectors.toList());
  }

  public Set<DomainObjectImpl> getChildren() {
    return children;
  }

  /** The real children in the collection and the elements referenced in it. */
  public List<DomainObject> getChildren(String collectionCode) {
    return children.stream().filter(c -> inCollection(c, collectionCode)).collect(Collectors.toList());
  }

  boolean inCollection(DomainObjectImpl child, String collectionCode) {
    return collectionCode.equals(references.get(child.id))
        || child.parent == this && collectionCode.equals(child.getCollectionCodeOrNull());
  }

  public Set<DomainObjectImpl> getNotRefChildren() {
    return children.stream().filter(c -> c.parent == this).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /** Adds real children, skipping the ids already present. */
  public void addChildren(Collection<DomainObjectImpl> newChildren) {
    for (DomainObjectImpl child : newChildren) {
      if (children.stream().noneMatch(c -> Objects.equals(c.id, child.id))) {
        child.parent = this;
        children.add(child);
      }
    }
  }

  void addReference(DomainObjectImpl child, String collectionCode) {
    references.put(child.id, collectionCode);
    children.add(child);
  }

  public void removeChild(DomainObjectImpl child) {
    children.removeIf(c -> Objects.equals(c.id, child.id));
    references.remove(child.id);
  }

  /** Puts the reloaded element in place of the child with its id. */
  public void reload(DomainObjectImpl child) {
    removeChild(child);
    addChildren(List.of(child));
  }

  public boolean isRealChild(Integer childId) {
    return children.stream().anyMatch(c -> c.parent == this && Objects.equals(c.id, childId));
  }

  public boolean isReferenceInCollection(String collectionCode, Integer childId) {
    return collectionCode != null && collectionCode.equals(references.get(childId));
  }

  public Optional<String> getReferenceCollectionCode(Integer childId) {
    return Optional.ofNullable(references.get(childId));
  }

  public Collection<DomainAttribute> getAttributes() {
    return attributes.values();
  }

  public Collection<DomainAttribute> getDynamicAttributes() {
    return dynamicAttributes.values();
  }

  public boolean isLocalAttr(String attrCode) {
    return dynamicAttributes.containsKey(attrCode);
  }

  /** The element's value of a type attribute, else the type's default value; null when neither exists. */
  @Override
  public DomainAttribute getAttr(String attrCode) {
    DomainAttribute attr = attributes.get(attrCode);
    if (attr != null || type == null) {
      return attr;
    }
    for (AttributeDefinition def : type.getAttributeDefinitions()) {
      if (def.getCode().equals(attrCode) && def.getDefaultType() != null) {
        DomainAttributeDto dto = new DomainAttributeDto(0, id, attrCode);
        dto.setName(def.getName());
        dto.setDescription(def.getDescription());
        dto.setRawType(def.getDefaultType());
        dto.setRawValue(def.getDefaultValue());
        return new DomainAttribute(dto, this, valueProvider);
      }
    }
    return null;
  }

  @Override
  public DomainAttribute getDynamicAttribute(String attrCode) {
    return dynamicAttributes.get(attrCode);
  }

  @Override
  public Optional<DomainAttribute> getFromAllAttributes(String attrCode) {
    DomainAttribute attr = getAttr(attrCode);
    return Optional.ofNullable(attr != null ? attr : dynamicAttributes.get(attrCode));
  }

  @Override
  public String toString() {
    return getFullPath() + "#" + id;
  }
}
