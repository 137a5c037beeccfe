/*
 * Spring service that manages the domain types of a profile, together with the collections and
 * attributes each type owns. It reads and saves them through the DAOs and converters, and deletes
 * them softly by archiving with a date and a "_millis" timestamp. It also keeps collection,
 * attribute and group order, and checks whether a type may be removed. When an attribute's default
 * changes, the new value is pushed into the matching domain elements. XML definitions are imported
 * in two passes: types and their attributes first, then collections, so collections can resolve
 * types created in the first pass. The only shared mutable state is the root-check coalescer,
 * which is rebuilt once after injection.
 */
package pl.dormezo.mpp.mp.service.domain;

import io.oblevik.runtime.exception.OblevikIllegalStateException;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.concurrent.SingleFlight;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.dao.domain.DomainProfileDao;
import pl.dormezo.mpp.dao.domain.DomainTypeAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.dao.domain.DomainTypeDao;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.domain.objects.DtaType;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.domain.xml.DomainComparator;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.domain.xml.CollectionPathBuilder;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeActions;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeValueDto;
import pl.dormezo.mpp.mp.service.converter.DomainTypeAttributeConverter;
import pl.dormezo.mpp.mp.service.converter.DomainTypeCollectionConverter;
import pl.dormezo.mpp.mp.service.converter.DomainTypeConverter;
import pl.dormezo.mpp.mp.service.tag.domain.DomainElementTagService;
import pl.dormezo.mpp.utils.DateUtil;
import pl.dormezo.mpp.utils.Messages;

@Service
public class DomainTypeServiceImpl implements DomainTypeService {
  private static final Logger log = LoggerFactory.getLogger(DomainTypeServiceImpl.class);

  /**
   * createTimestamp puts this before the epoch millis, so a date at 1700 ms becomes "_1700". That
   * string goes to every markAsArchive call alongside the date.
   */
  private static final String TIMESTAMP_PREFIX = "_";
  /**
   * Stands for a null group name. getAttributeOrder emits it as a key, and saveAttributeOrder maps
   * it back to the null-group update, so both sides must use the same text.
   */
  private static final String NULL_REPLACEMENT = "<...>";
  /**
   * Cache key that removeAll and removeAllWithoutRoot pass to removeFromCache for the profile.
   */
  private static final String ROOT_PATH = "/";

  /**
   * Defaults to true when the property is absent.
   */
  @Value("${oblevik.studio.domain.root-check-coalescing-enabled:true}")
  private boolean rootCheckCoalescingEnabled;
  private SingleFlight<String, Boolean> rootCheckCoalescer = new SingleFlight<>(true);

  /**
   * Runs after injection, which is the first point where rootCheckCoalescingEnabled holds the
   * configured value.
   */
  @PostConstruct
  void initRootCheckCoalescer() {
    this.rootCheckCoalescer = new SingleFlight<>(rootCheckCoalescingEnabled);
  }

  @Autowired private DomainTypeDao dtDao;

  @Autowired private DomainTypeCollectionDao dtcDao;

  @Autowired private DomainTypeAttributeDao dtaDao;

  @Autowired private DomainElementDao deDao;

  @Autowired private DomainProfileDao dpDao;

  /**
   * Used only by importTypes, which flushes and clears the persistence context when asked.
   */
  @PersistenceContext private EntityManager entityManager;

  @Autowired private DomainCacheService dCacheService;

  @Autowired private DomainElementService deService;

  /**
   * Supplies every version of a collection's elements, heads and work-session copies alike, for
   * default propagation.
   */
  @Autowired
  private DomainElementWorkSessionAwareService domainElementWorkSessionAwareService;

  @Autowired private DomainTypeConverter dtConverter;

  @Autowired private DomainTypeCollectionConverter dtcConverter;

  @Autowired private DomainTypeAttributeConverter dtaConverter;

  @Autowired private DomainElementTagService domainElementTagService;

  /**
   * The converter builds only the type header, with the profile taken from currentProfileCode and
   * no collections or attributes. The returned DTO is built from the entity the DAO hands back.
   */
  @Transactional
  @Override
  public DomainTypeDto saveHeader(DomainTypeDto dto, String currentProfileCode) {
    DomainType saved =
        dtDao.save(dtConverter.toModelWithoutRelationship(dto, currentProfileCode));
    return dtConverter.toDto(saved);
  }

  @Override
  public List<DomainTypeDto> getTypesForProfile(String currentProfileCode) {
    return getTypes(currentProfileCode);
  }

  @Override
  public List<DomainTypeDto> getTypes(String profile) {
    log.debug("getting domain types from profile:{}", profile);
    return dtDao.findAllByProfile(profile);
  }

  @Override
  public DomainTypeDto getType(String code, String profile) {
    log.debug("getting domain type by code {} from profile:{}", code, profile);
    return dtDao.findByCodeAndProfile(code, profile);
  }

  /**
   * The type and its attributes get the same date and the same timestamp string. The type's
   * collections are not archived here; removeAll and removeAllWithoutRoot archive them first.
   */
  @Transactional
  @Override
  public void remove(DomainTypeDto data) {
    Date date = new Date();

    dtDao.markAsArchive(data.getId(), date, createTimestamp(date));
    dtaDao.markAsArchiveByTypeId(data.getId(), date, createTimestamp(date));
  }

  /**
   * The profile's previous root is cleared before dtId is flagged. In the reverse order, clearing
   * the profile's root could also unset the type just marked.
   */
  @Transactional
  @Override
  public void setAsRoot(Integer dtId, String currentProfileCode) {
    dtDao.removePreviousRoot(currentProfileCode);
    dtDao.setRoot(dtId);
  }

  @Override
  public DomainTypeCollectionDto getCollection(String code, int typeId) {
    return dtcDao.findByCodeAndTypeId(code, typeId);
  }

  @Override
  public List<DomainTypeCollectionDto> getCollectionList(Integer typeId) {
    // A null typeId, such as an unsaved type, gives an empty mutable list without a DAO call.
    return Objects.isNull(typeId) ? new ArrayList<>() : dtcDao.findAllByTypeId(typeId);
  }

  @Transactional
  @Override
  public DomainTypeCollectionDto save(DomainTypeCollectionDto dto) {
    DomainTypeCollection model = dtcConverter.toModel(dto);

    // Both the owning type and the collection type must exist, otherwise
    // OblevikIllegalStateException aborts the save.
    model.setType(getDomainType(dto.getTypeId()));
    model.setCollectionType(getDomainType(dto.getCollectionTypeId()));

    DomainTypeCollection saved = dtcDao.save(model);
    return dtcConverter.toDtoWithTypeData(saved);
  }

  /**
   * Shared lookup for the save paths. A missing id throws OblevikIllegalStateException, which
   * names the id.
   */
  private DomainType getDomainType(int typeId) {
    return dtDao.findById(typeId)
        .orElseThrow(() -> new OblevikIllegalStateException("Domain type not found with id: " + typeId));
  }

  @Transactional
  @Override
  public void remove(DomainTypeCollectionDto dto) {
    Date lastUpdate = new Date();
    dtcDao.markAsArchive(dto.getId(), lastUpdate, createTimestamp(lastUpdate));
  }

  @Transactional(readOnly = true)
  @Override
  public List<DomainTypeCollectionDto> getAllTypeCollections(String profileCode) {
    return getTypeCollections(profileCode);
  }

  /**
   * Collections are grouped by owning type id, then walked depth-first from the profile's root
   * type. Each collection is keyed by the concatenation of the collection paths above it. With no
   * root the map is empty. Collections whose owners cannot be reached from the root are left out.
   */
  @Transactional(readOnly = true)
  @Override
  public Map<String, DomainTypeCollectionDto> getAllTypeCollectionsByPath(String profileCode) {
    Map<Integer, List<DomainTypeCollectionDto>> byOwner =
        getTypeCollections(profileCode).stream().collect(Collectors.groupingBy(DomainTypeCollectionDto::getTypeId));
    Map<String, DomainTypeCollectionDto> byPath = new HashMap<>();
    DomainType root = dtDao.findRoot(profileCode);
    if (root != null) {
      putCollectionsByPath(root.getId(), "", byOwner, byPath, new HashSet<>());
    }
    return byPath;
  }

  /** A type already on the path is not entered again, so recursive types end. */
  private void putCollectionsByPath(int typeId, String path, Map<Integer, List<DomainTypeCollectionDto>> byOwner,
      Map<String, DomainTypeCollectionDto> byPath, Set<Integer> onPath) {
    // onPath holds only the types on the current branch. Removing the type at the end lets a type
    // reached through two branches be walked under both paths.
    onPath.add(typeId);
    for (DomainTypeCollectionDto coll : byOwner.getOrDefault(typeId, new ArrayList<>())) {
      // Example: root A owns x of type B, and B owns y of type A. The keys become path(x) and
      // path(x)+path(y), but A is not entered again from y.
      String collPath = path + CollectionPathBuilder.getCollectionPath(coll.getCode(), coll.getTypeCode());
      byPath.put(collPath, coll);
      // The collection is already recorded above; this check only stops the descent into a type
      // already on the branch.
      if (!onPath.contains(coll.getCollectionTypeId())) {
        putCollectionsByPath(coll.getCollectionTypeId(), collPath, byOwner, byPath, onPath);
      }
    }
    onPath.remove(typeId);
  }

  @Override
  public DomainTypeAttributeDto getAttribute(String code, int typeId) {
    return dtaDao.findByCodeAndTypeId(code, typeId);
  }

  /**
   * Every collection in the profile is converted with its type data attached; both path lookups
   * and getAllTypeCollections start from this list.
   */
  private List<DomainTypeCollectionDto> getTypeCollections(String profileCode) {
    return dtcDao.findCollectionInProfile(profileCode).stream()
        .map(coll -> dtcConverter.toDtoWithTypeData(coll))
        .collect(Collectors.toList());
  }

  @Override
  public List<DomainTypeAttributeDto> getAttributeList(Integer typeId) {
    return Objects.isNull(typeId) ? new ArrayList<>() : dtaDao.findAllByTypeId(typeId);
  }

  @Transactional(readOnly = true)
  @Override
  public Map<String, DomainTypeAttributeDto> getAllAttributesByTypeIdAndCode(String profileCode) {

    // The key joins the type id and the attribute code, so type 7 with code "color" gives
    // "7-color". Collectors.toMap throws IllegalStateException if two attributes yield the same
    // key.
    Function<DomainTypeAttribute, String> keyMapper =
        attr -> attr.getType().getId() + "-" + attr.getCode();

    Map<String, DomainTypeAttributeDto> domainTypeAttributeDtos =
        dtaDao.findAttributesInProfile(profileCode).stream()
            .collect(Collectors.toMap(keyMapper, attr -> dtaConverter.toDtoWithTypeData(attr)));
    return domainTypeAttributeDtos;
  }

  /**
   * The attribute is linked to its type, which must exist or the call throws. It is saved before
   * propagation, so addToElements uses the saved id and default values.
   */
  @Transactional
  @Override
  public DomainTypeAttributeDto save(
      DomainTypeAttributeDto dto,
      DomainTypeAttributeActions action,
      DomainTypeValueDto previousDefault,
      String currentProfileCode) {

    DomainTypeAttribute model = dtaConverter.toModel(dto);
    model.setType(getDomainType(dto.getTypeId()));
    DomainTypeAttribute saved = dtaDao.save(model);
    processDomainAttributes(saved, action, previousDefault, currentProfileCode);
    return dtaConverter.toDtoWithTypeData(saved);
  }

  /**
   * Takes the elements of the attribute's type code from the cache. Each one that holds a
   * non-blank value for the attribute loses that entry and is saved. The count of saved elements
   * is returned after the stored default value is cleared with a touched modified date.
   */
  @Transactional
  @Override
  public int clearAttribute(DomainTypeAttributeDto attribute, String currentProfileCode) {
    List<DomainElementDto> elements =
        dCacheService.findElementsOfCollectionType(attribute.getTypeCode(), currentProfileCode);

    int counter = 0;

    for (DomainElementDto dto : elements) {
      List<DomainElementAttributeDto> dtoAttr = dto.getAttributes();

      DomainElementAttributeDto removed = getRemoved(attribute, dto);

      if (removed != null) {
        dtoAttr.remove(removed);
        dto.setAttributes(dtoAttr);
        deService.save(dto, currentProfileCode);
        counter++;
      }
    }

    Date lastUpdate = DateUtil.touch(attribute.getModifiedDate());
    dtaDao.clearDefaultValue(attribute.getId(), lastUpdate);

    return counter;
  }

  /**
   * Only the first element attribute with a matching code is looked at. If its value is blank,
   * null is returned even when a later entry has the same code.
   */
  private DomainElementAttributeDto getRemoved(
      DomainTypeAttributeDto attribute, DomainElementDto dto) {
    DomainElementAttributeDto removed = null;

    for (DomainElementAttributeDto elementAttr : dto.getAttributes()) {
      if (!elementAttr.getCode().equals(attribute.getCode())) continue;

      if (StringUtils.isNotBlank(elementAttr.getValue())) {
        removed = elementAttr;
      }
      break;
    }
    return removed;
  }

  private void processDomainAttributes(
      DomainTypeAttribute saved,
      DomainTypeAttributeActions action,
      DomainTypeValueDto previousDefault,
      String currentProfileCode) {

    // NO_CHANGES returns before any elements are loaded or saved.
    if (action == DomainTypeAttributeActions.NO_CHANGES) return;

    // Candidates come from the collections given by the saved attribute's type, reduced to one
    // writable element per code and region version.
    List<DomainElementDto> elements =
        getDomainElementsToProcess(saved.getType().getCollections());

    for (DomainElementDto dto : elements) {
      processAttributesOfDomainElement(saved, action, previousDefault, dto, currentProfileCode);
    }
  }

  private void processAttributesOfDomainElement(
      DomainTypeAttribute saved,
      DomainTypeAttributeActions action,
      DomainTypeValueDto previousDefault,
      DomainElementDto dto,
      String currentProfileCode) {
    // The switch works on a copy, so removals never touch the DTO's own list. The edited copy is
    // what addToElements saves.
    List<DomainElementAttributeDto> attributes = new ArrayList<>(dto.getAttributes());
    // ADD_NEW_DEFAULT always appends and keeps existing entries with the same id. SET_TO_ALL first
    // drops every entry with the attribute id. The other cases append only when their check
    // passes, and the check may already have removed the old entry from the copy.
    switch (action) {
      case ADD_NEW_DEFAULT:
        addToElements(dto, saved, attributes, currentProfileCode);
        break;
      case SET_ONLY_FOR_EMPTY:
        if (isEmpty(attributes, saved)) {
          addToElements(dto, saved, attributes, currentProfileCode);
        }
        break;
      case SET_ONLY_EQUAL_TO_OLD:
        if (isEqualAndRemove(attributes, saved, previousDefault)) {
          addToElements(dto, saved, attributes, currentProfileCode);
        }
        break;
      case SET_EMPTY_OR_EQUAL_TO_OLD:
        if (isEqualOrEmpty(attributes, saved, previousDefault)) {
          addToElements(dto, saved, attributes, currentProfileCode);
        }
        break;
      case SET_TO_ALL:
        removePrevious(attributes, saved);
        addToElements(dto, saved, attributes, currentProfileCode);
        break;
      case SET_NOT_EQUAL_TO_OLD:
        if (isNotEqualAndRemove(attributes, saved, previousDefault)) {
          addToElements(dto, saved, attributes, currentProfileCode);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Per collection, all element versions are grouped by region version id and then by code. One
   * element per code is kept, the work-session copy if there is one, otherwise the head. Only
   * elements for which the tag service reports write access survive.
   */
  private List<DomainElementDto> getDomainElementsToProcess(List<DomainTypeCollection> collections) {
    return collections.stream()
        .map(collection -> domainElementWorkSessionAwareService.getAllElementsInAllVersions(collection.getId()))
        .flatMap(this::getElementsSeparatedByRegionVersion)
        .flatMap(this::getElementsToProcess)
        .filter(this::filterElementsNotReadableForCurrentUser)
        .collect(Collectors.toList());
  }

  private boolean filterElementsNotReadableForCurrentUser(DomainElementDto domainElementDto) {
    // Keeps an element only when hasWriteAccess returns true for its tags.
    return domainElementTagService.hasWriteAccess(domainElementDto.getTags());
  }

  private Stream<Map.Entry<Integer, Collection<DomainElementDto>>> getElementsSeparatedByRegionVersion(Collection<DomainElementDto> elements) {
    return separateElementsByRegionVersion(elements).entrySet().stream();
  }

  /**
   * Elements with the same region version id are merged into the first one's collection. The
   * HashMap leaves the group order unspecified.
   */
  private Map<Integer, Collection<DomainElementDto>> separateElementsByRegionVersion(Collection<DomainElementDto> elements) {
    return elements.stream()
        .collect(Collectors.toMap(DomainElementBasicDto::getRegionVersionId, getCollectionValueMapper(), getMergeCollectionFunction(), HashMap::new));
  }

  /**
   * Each element starts its own mutable ArrayList, because the merge function calls addAll on it;
   * an immutable singleton would fail there.
   */
  private Function<DomainElementDto, Collection<DomainElementDto>> getCollectionValueMapper() {
    return element -> {
      Collection<DomainElementDto> collection = new ArrayList<>();
      collection.add(element);
      return collection;
    };
  }

  private Stream<DomainElementDto> getElementsToProcess(Map.Entry<Integer, Collection<DomainElementDto>> entry) {
    Collection<DomainElementDto> elements = entry.getValue();
    Map<String, Collection<DomainElementDto>> integerCollectionMap = separateElementsByCode(elements);
    return integerCollectionMap.entrySet().stream().map(this::mapToElementDto);
  }

  /**
   * Example: code "A" has a head and a work-session copy, so the copy is processed. A code with
   * only a head falls back to findHeadElement.
   */
  private DomainElementDto mapToElementDto(Map.Entry<String, Collection<DomainElementDto>> entryForCode) {
    Collection<DomainElementDto> gropedByCodeElements = entryForCode.getValue();
    DomainElementDto domainElementDto = findSessionElement(gropedByCodeElements)
        .orElseGet(() -> findHeadElement(gropedByCodeElements));

    log.debug("Element with code {}/{} - from {} will be processed",
              domainElementDto.getCode(), domainElementDto.getRegionVersionInfo(), domainElementDto.isHead() ? "head" : "work session");
    return domainElementDto;
  }

  private Map<String, Collection<DomainElementDto>> separateElementsByCode(
      Collection<DomainElementDto> elements) {
    return elements.stream()
        .collect(
            Collectors.toMap(AbstractCommonDto::getCode, getCollectionValueMapper(), getMergeCollectionFunction(), HashMap::new));
  }

  /**
   * Mutates and returns the first collection, so all elements sharing a key end up in one list.
   */
  private BinaryOperator<Collection<DomainElementDto>> getMergeCollectionFunction() {
    return (oldValues, newValues) -> {
      oldValues.addAll(newValues);
      return oldValues;
    };
  }

  /**
   * When a code has several non-head elements, the first in encounter order wins.
   */
  private Optional<DomainElementDto> findSessionElement(Collection<DomainElementDto> elements) {
    return elements.stream().filter(DomainElementDto::isNotHead).findFirst();
  }

  private DomainElementDto findHeadElement(Collection<DomainElementDto> elements) {
    return elements.stream()
        .filter(DomainElementDto::isHead)
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Missing head"));
  }

  /**
   * True when the element entry has the type attribute's id and carries a ref type, that is, a set
   * value.
   */
  private boolean isSameIdAndRefNotNull(
      DomainTypeAttribute typeAttribute, DomainElementAttributeDto elementAttribute) {
    return elementAttribute.getId() == typeAttribute.getId()
        && elementAttribute.getRefType() != null;
  }

  /**
   * Requires the same attribute id and the same ref type compared with ==. Ref names are compared
   * with null-safe equals, so two null names match.
   */
  private boolean equalsIdAndRef(
      DomainTypeAttribute typeAttribute,
      DomainTypeValueDto typeValue,
      DomainElementAttributeDto elementAttribute) {
    return elementAttribute.getId() == typeAttribute.getId()
        && elementAttribute.getRefType() == typeValue.getRefType()
        && Objects.equals(elementAttribute.getRefName(), typeValue.getRefName());
  }

  /**
   * Same id and ref type as equalsIdAndRef, but the ref names must differ. An entry with a
   * different ref type never matches.
   */
  private boolean equalsIdAndNotRefValue(
      DomainTypeAttribute typeAttribute,
      DomainTypeValueDto typeValue,
      DomainElementAttributeDto elementAttribute) {
    return elementAttribute.getId() == typeAttribute.getId()
        && elementAttribute.getRefType() == typeValue.getRefType()
        && !Objects.equals(elementAttribute.getRefName(), typeValue.getRefName());
  }

  private void removePrevious(
      List<DomainElementAttributeDto> attributes, DomainTypeAttribute saved) {
    attributes.removeIf(dto -> dto.getId() == saved.getId());
  }

  /**
   * Scans in order. An entry equal to the old default is removed and the result is true. An
   * earlier entry with the same id and a set ref type gives false. With neither, the element has
   * no value and true is returned. Example: the entry is id 5 with ref X/"a". An old default X/"a"
   * removes it and gives true; an old default X/"b" gives false.
   */
  private boolean isEqualOrEmpty(
      List<DomainElementAttributeDto> attributes,
      DomainTypeAttribute saved,
      DomainTypeValueDto previousDefault) {

    Iterator<DomainElementAttributeDto> it = attributes.iterator();

    while (it.hasNext()) {
      DomainElementAttributeDto dto = it.next();
      if (equalsIdAndRef(saved, previousDefault, dto)) {
        it.remove();
        return true;
      }

      if (isSameIdAndRefNotNull(saved, dto)) return false;
    }

    // empty element
    return true;
  }

  private boolean isEqualAndRemove(
      List<DomainElementAttributeDto> attributes,
      DomainTypeAttribute saved,
      DomainTypeValueDto previousDefault) {
    // Every entry equal to the old default is removed; the result is true when one or more were
    // removed.
    return attributes.removeIf(dto -> equalsIdAndRef(saved, previousDefault, dto));
  }

  private boolean isNotEqualAndRemove(
      List<DomainElementAttributeDto> attributes,
      DomainTypeAttribute saved,
      DomainTypeValueDto previousDefault) {
    // Removes entries with the same id and ref type whose ref name differs from the old default,
    // so they can be replaced by the new value.
    return attributes.removeIf(dto -> equalsIdAndNotRefValue(saved, previousDefault, dto));
  }

  private boolean isEmpty(List<DomainElementAttributeDto> attributes, DomainTypeAttribute saved) {
    // Entries for this id with a null ref type count as empty.
    return attributes.stream().noneMatch(dto -> isSameIdAndRefNotNull(saved, dto));
  }

  private void addToElements(
      DomainElementDto dto,
      DomainTypeAttribute saved,
      List<DomainElementAttributeDto> attributes,
      String currentProfileCode) {

    // The new entry gets the saved attribute's id and a value computed from its default ref type
    // and name. It is appended to the working list, and the whole list is saved for the element.
    DomainElementAttributeDto attr = new DomainElementAttributeDto();

    attr.setId(saved.getId());
    attr.setValue(new DomainTypeValueDto(saved.getDefaultRefType(), saved.getDefaultRefName()).getValue());
    attributes.add(attr);

    deService.saveAttributes(dto, attributes, currentProfileCode);
  }

  @Transactional
  @Override
  public void remove(DomainTypeAttributeDto dto) {
    Date modified = new Date();
    dtaDao.markAsArchive(dto.getId(), modified, createTimestamp(modified));
  }

  @Override
  public boolean isUniqueCodeInCollection(int typeId, String code, int id) {
    return dtcDao.countBy(typeId, code, id) == 0;
  }

  @Override
  public boolean isUniqueCodeInAttribute(Integer typeId, String code, int id) {
    return dtaDao.countBy(typeId, code, id) == 0;
  }

  @Override
  public boolean isUniqueCode(String currentProfileCode, String code, int id) {
    return dtDao.countByCode(currentProfileCode, code, id) == 0;
  }

  @Transactional
  @Override
  public void saveCollectionOrder(Integer typeId, List<Integer> ids) {
    // Positions follow list order starting at 1, so ids [12, 5] give 12 order 1 and 5 order 2. An
    // unknown id throws before the later ids are handled.
    int index = 1;

    for (Integer id : ids) {
      DomainTypeCollection current = dtcDao.findById(id)
          .orElseThrow(() -> new OblevikIllegalStateException("Missing domain type collection for id: " + id));
      current.setCollOrder(index++);
      dtcDao.save(current);
    }
  }

  @Transactional
  @Override
  public void saveAttributeOrder(Integer typeId, List<Integer> ids) {
    int index = 1;

    for (Integer id : ids) {
      DomainTypeAttribute current = dtaDao.findById(id)
          .orElseThrow(() -> new OblevikIllegalStateException("Missing domain type attribute for id: " + id));
      current.setAttrOrder(index++);
      dtaDao.save(current);
    }
  }

  /**
   * Checks run in a fixed order. A type used as a collection type or with active subtypes gives
   * TYPE_ERROR. A root type is removable only when the profile's domain is empty, and its status
   * is CONFIGURATION_ERROR either way. Elements assigned to regions give REGION_ERROR; otherwise
   * the result is SUCCESS.
   */
  @Override
  public DomainTypeValidationResultHolder isTypeValidToRemove(
      DomainTypeDto data, String currentProfileCode) {

    if (containsAnyDomainTypeCollection(data.getId())) {
      return new DomainTypeValidationResultHolder(false, DomainTypeValidationResultHolder.ValidationStatus.TYPE_ERROR);
    }

    if (data.isRootType()) {
      return new DomainTypeValidationResultHolder(deService.isEmptyDomain(currentProfileCode), DomainTypeValidationResultHolder.ValidationStatus.CONFIGURATION_ERROR);
    }

    // The type id is what this region count receives.
    if (deDao.getNumberOfAssignedToRegionElementsByCollectionId(data.getId()) > 0) {
      return new DomainTypeValidationResultHolder(false, DomainTypeValidationResultHolder.ValidationStatus.REGION_ERROR);
    }

    return new DomainTypeValidationResultHolder(true, DomainTypeValidationResultHolder.ValidationStatus.SUCCESS);
  }

  private boolean containsAnyDomainTypeCollection(int dataId) {
    // The subtype count is skipped when the collection-type count is already positive.
    return dtcDao.countByCollectionType(dataId) > 0 || dtcDao.countActiveSubTypes(dataId) > 0;
  }

  @Override
  public boolean isNoRootSet(String currentProfileCode) {
    // A root in the cache answers false without touching the database.
    if (dCacheService.hasRootInCache(currentProfileCode)) {
      return false;
    }
    long arrivalNanos = System.nanoTime();
    // The database count goes through the coalescer, keyed by profile code and passed the arrival
    // time. A zero count means no root is set.
    return rootCheckCoalescer.call(currentProfileCode, arrivalNanos, () -> dtDao.countRoot(currentProfileCode) == 0);
  }

  @Override
  public Map<String, List<String>> getAttributeOrder(Integer typeId) {
    // LinkedHashMap keeps groups in the order they first appear in the DAO's ordered list.
    // Example: (g1,a), (null,b), (g1,c) gives {g1:[a,c], <...>:[b]}.
    Map<String, List<String>> result = new LinkedHashMap<>();

    for (DomainTypeAttribute attribute : dtaDao.findByTypeOrdered(typeId)) {
      String groupName = attribute.getGroupName();

      if (groupName == null) {
        groupName = NULL_REPLACEMENT;
      }

      List<String> attributeOrder = result.computeIfAbsent(groupName, k -> new ArrayList<>());

      attributeOrder.add(attribute.getCode());
    }

    return result;
  }

  @Transactional
  @Override
  public void saveAttributeOrder(
      Integer typeId, List<String> groupOrder, Map<String, List<String>> attributeOrder) {
    // Group positions run from 1 across groupOrder, and attribute positions restart at 1 in each
    // group. Each group listed must have an entry in attributeOrder, otherwise the inner loop
    // throws NullPointerException.
    int groupIndex = 1;
    for (String group : groupOrder) {
      if (group.equals(NULL_REPLACEMENT)) {
        dtaDao.updateNullGroupOrder(typeId, groupIndex++, new Date());
      } else {
        dtaDao.updateGroupOrder(typeId, group, groupIndex++, new Date());
      }
      int attrIndex = 1;
      for (String code : attributeOrder.get(group)) {
        dtaDao.updateAttributeOrder(typeId, code, attrIndex++, new Date());
      }
    }
  }

  @Transactional
  @Override
  public void archive(List<Integer> typeAttributeIds) {
    Date date = new Date();
    dtaDao.markAsArchive(typeAttributeIds, date, createTimestamp(date));
  }

  /**
   * Two passes as in the definition importer: types with their attributes first, then collections, so a collection
   * may name a type declared later. In a dry run (status not in save mode) stored entities are only compared, never
   * changed or saved.
   */
  @Transactional
  @Override
  public List<Integer> importTypes(List<pl.dormezo.mpp.imports.xml.domain.DomainType> xmlTypes, String profileCode,
      DomainImportStatus status, ProgressListener listener, int howMany, boolean clearEntityManager) {
    // Outside save mode, types, attributes and collections are compared and counted, but nothing
    // is written.
    boolean save = status.isSaveMode();
    // Stored types keyed by code; two stored types with one code make toMap throw. Types handled
    // below are put back into this map, so the collection pass can resolve them.
    Map<String, DomainType> all = dtDao.findAllEntityByProfile(profileCode).stream()
        .collect(Collectors.toMap(DomainType::getCode, Function.identity()));
    List<Integer> attributeIdsToArchive = new ArrayList<>();
    for (pl.dormezo.mpp.imports.xml.domain.DomainType xmlType : xmlTypes) {
      if (listener != null) {
        listener.nextFile(xmlType.getCode(), howMany);
      }
      status.incrementType();
      DomainType type = all.get(xmlType.getCode());
      if (type == null && xmlType.isRootType()) {
        // A new code flagged as root takes over the stored root and counts as modified.
        type = all.values().stream().filter(DomainType::isRootType).findFirst().orElse(null);
      }
      boolean newType = type == null;
      // A new type always counts as changed; a stored one only when DomainComparator finds a
      // difference.
      boolean changed = newType || !DomainComparator.isEquals(type, xmlType);
      if (newType) {
        type = new DomainType();
        status.incrementTypeCreated();
      } else if (changed) {
        status.addMessage(Messages.message("domain.import.typeScope"), xmlType.getCode());
        status.incrementTypeModified();
      } else {
        status.incrementTypeTheSame();
      }
      // In a dry run a new type stays unsaved. importTypeAttributes and importTypeCollections read
      // a type id of 0 as having no stored children.
      if (save && changed) {
        if (newType) {
          type.setProfile(dpDao.findById(profileCode)
              .orElseThrow(() -> new OblevikIllegalStateException("Missing profile with code: " + profileCode)));
        }
        type.setCode(xmlType.getCode());
        type.setName(xmlType.getName());
        type.setDescription(xmlType.getDescription());
        type.setRootType(xmlType.isRootType());
        // The XML enum is mapped by name, and a null nature stays null. A name that TypeNature
        // lacks makes valueOf throw IllegalArgumentException.
        type.setTypeNature(xmlType.getTypeNature() == null ? null : TypeNature.valueOf(xmlType.getTypeNature().name()));
        dtDao.save(type);
      }
      // Stored even in a dry run or when unchanged, so the second pass finds every type by its XML
      // code, including a root taken over under a new code.
      all.put(xmlType.getCode(), type);
      attributeIdsToArchive.addAll(importTypeAttributes(xmlType, type, status));
    }
    // Runs only after all types exist in the map, so a collection can point at a type listed later
    // in the XML.
    for (pl.dormezo.mpp.imports.xml.domain.DomainType xmlType : xmlTypes) {
      if (xmlType.getTypeCollections() != null) {
        importTypeCollections(xmlType, all.get(xmlType.getCode()), all, status);
      }
    }
    // The flush, done only in save mode, writes pending changes before clear detaches every
    // managed entity.
    if (clearEntityManager) {
      if (save) {
        entityManager.flush();
      }
      entityManager.clear();
    }
    // These stored attributes are only collected here; archive(List) accepts such ids.
    return attributeIdsToArchive;
  }

  /** Returns the ids of the type's stored attributes missing from the XML. */
  private List<Integer> importTypeAttributes(pl.dormezo.mpp.imports.xml.domain.DomainType xmlType, DomainType type,
      DomainImportStatus status) {
    // An unsaved type (id 0) has no stored attributes. Otherwise the active attributes are keyed
    // by code, and duplicate codes make toMap throw.
    Map<String, DomainTypeAttribute> stored = type.getId() == 0 ? new HashMap<>() : dtaDao.findAllByTypeAndArchiveFalse(type)
        .stream().collect(Collectors.toMap(DomainTypeAttribute::getCode, Function.identity()));
    // Matched attributes are removed from this copy, so what remains is the set missing from the
    // XML. stored stays whole for the group lookup below.
    Map<String, DomainTypeAttribute> left = new HashMap<>(stored);
    // A type with no attributes element is handled as an empty list.
    for (pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttr : xmlType.getTypeAttributes() == null
        ? Collections.<pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute>emptyList() : xmlType.getTypeAttributes().getTypeAttribute()) {
      status.incrementTypeAttribute();
      DomainTypeAttribute attr = left.remove(xmlAttr.getCode());
      if (attr != null && DomainComparator.isEquals(attr, xmlAttr)) {
        status.incrementTypeAttributeTheSame();
        continue;
      }
      status.addMessage(Messages.message("domain.import.typeScope"), xmlAttr.getCode());
      boolean newAttr = attr == null;
      // The flag tells the status whether to count the attribute as created or as modified.
      status.incrementTypeAttributeChanged(newAttr);
      if (status.isSaveMode()) {
        attr = newAttr ? new DomainTypeAttribute() : attr;
        if (newAttr) {
          attr.setType(type);
          // A new attribute without a group order in the XML joins its group at the stored order.
          stored.values().stream()
              .filter(a -> StringUtils.defaultString(a.getGroupName()).equals(StringUtils.defaultString(xmlAttr.getGroupName())))
              .findFirst().map(DomainTypeAttribute::getGroupOrder).ifPresent(attr::setGroupOrder);
        }
        attr.setCode(xmlAttr.getCode());
        attr.setName(xmlAttr.getName());
        attr.setDescription(xmlAttr.getDescription());
        // Order and group order are overwritten only when the XML gives them, so stored values
        // survive otherwise.
        if (xmlAttr.getOrder() != null) {
          attr.setAttrOrder(xmlAttr.getOrder());
        }
        if (xmlAttr.getGroupOrder() != null) {
          attr.setGroupOrder(xmlAttr.getGroupOrder());
        }
        // The XML attribute type becomes a DtaType by its lower-cased enum name; a missing name
        // makes valueOf throw.
        attr.setAttrtype(DtaType.valueOf(xmlAttr.getAttributeType().name().toLowerCase()));
        // stripToNull stores a blank or whitespace-only default name as null, so "  " becomes
        // null.
        attr.setDefaultRefName(StringUtils.stripToNull(xmlAttr.getDefaultRefName()));
        attr.setDefaultRefType(xmlAttr.getDefaultRefType() == null ? null
            : DomainObjectTypeAttributeValueType.valueOf(xmlAttr.getDefaultRefType().name()));
        attr.setGroupName(xmlAttr.getGroupName());
        dtaDao.save(attr);
      }
    }
    return left.values().stream().map(DomainTypeAttribute::getId).collect(Collectors.toList());
  }

  private void importTypeCollections(pl.dormezo.mpp.imports.xml.domain.DomainType xmlType, DomainType type,
      Map<String, DomainType> types, DomainImportStatus status) {
    // Same rule as for attributes: id 0 means no stored collections. Stored collections absent
    // from the XML are left untouched here.
    Map<String, DomainTypeCollection> stored = type.getId() == 0 ? new HashMap<>() : dtcDao.findAllByTypeAndArchiveFalse(type)
        .stream().collect(Collectors.toMap(DomainTypeCollection::getCode, Function.identity()));
    for (pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection xmlColl : xmlType.getTypeCollections().getTypeCollection()) {
      status.incrementTypeCollection();
      DomainTypeCollection coll = stored.remove(xmlColl.getCode());
      if (coll == null) {
        status.incrementTypesCollectionCreated();
        coll = new DomainTypeCollection();
        coll.setType(type);
      } else if (DomainComparator.isEquals(coll, xmlColl)) {
        status.incrementTypeCollectionTheSame();
        continue;
      } else {
        status.addMessage(Messages.message("domain.import.subtypeScope"), xmlColl.getCode());
        status.incrementTypesCollectionModified();
      }
      if (status.isSaveMode()) {
        coll.setCode(xmlColl.getCode());
        coll.setName(xmlColl.getName());
        coll.setVisible(xmlColl.isVisible());
        coll.setMultiple(xmlColl.isMultiple());
        // The target type is looked up by code in the import map, which holds both stored types
        // and those from the first pass. An unknown code sets null.
        coll.setCollectionType(types.get(xmlColl.getCollectionTypeCode()));
        if (xmlColl.getOrder() != null) {
          coll.setCollOrder(xmlColl.getOrder());
        }
        dtcDao.save(coll);
      }
    }
  }

  private String createTimestamp(Date date) {
    return TIMESTAMP_PREFIX + date.getTime();
  }

  /**
   * Each type's collections are archived before the type itself, and the profile's root cache
   * entry is evicted at the end.
   */
  @Transactional()
  @Override
  public void removeAll(String profile) {
    for (DomainTypeDto type : getTypesForProfile(profile)) {
      for (DomainTypeCollectionDto typeCollection : getCollectionList(type.getId())) {
        remove(typeCollection);
      }
      remove(type);
    }

    dCacheService.removeFromCache(ROOT_PATH, profile);
  }

  @Transactional
  @Override
  public void removeAllWithoutRoot(String profile) {

    for (DomainTypeDto type : getTypesForProfile(profile)) {

      for (DomainTypeCollectionDto typeCollection : getCollectionList(type.getId())) {
        remove(typeCollection);
      }

      // The root type stays active; its own collections were already archived above, and then its
      // remaining active subtypes are archived.
      if (type.isRootType()){
        DomainType root = getDomainType(type.getId());
        removeNotArchivedRootSubtypes(root);
      }else {
        remove(type);
      }
    }

    dCacheService.removeFromCache(ROOT_PATH, profile);
  }

  /**
   * Only subtypes the entity reports as not archived are converted to DTOs and passed to
   * remove(DomainTypeCollectionDto).
   */
  private void removeNotArchivedRootSubtypes(DomainType root) {
    root.getSubTypes().stream()
        .filter(subType -> !(subType.isArchive()))
        .map(dtcConverter::toDto)
        .forEach(this::remove);
  }
}
