/*
 * Answers domain-tree queries for a profile by reading an in-memory domain cache and turning
 * cached nodes into DTOs for tree views, collection listings, copy and reference pickers,
 * attribute lookups and head-element reads. Most queries start at the root path "/" and walk the
 * children depth-first, with a map of visited ids so that nodes reachable along several routes,
 * such as references, are handled once. Collection lookups are narrowed to the current user's
 * region versions from the provider, and listing a node's children is gated by a tag-based
 * read-access check unless the node is the root. The cache arrives through setup rather than the
 * constructor: getDomainObject returns empty while it is unset, but other methods use the field
 * directly, so setup must run before them.
 */
package pl.dormezo.mpp.mp.service.domain;

import io.oblevik.runtime.model.AttributeDefinition;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainAttributeDto;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.DomainObjectTypeImpl;
import io.oblevik.runtime.model.DomainTokenResolver;
import io.oblevik.runtime.model.RegionCached;
import io.oblevik.runtime.model.Tag;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.cache.domain.GUIMpDomainCache;
import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.exception.domain.DomainElementNotFoundException;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementReferenceDto;
import pl.dormezo.mpp.mp.service.converter.DomainElementConverter;
import pl.dormezo.mpp.mp.service.region.version.user.UserRegionVersionProvider;
import pl.dormezo.mpp.mp.service.tag.domain.DomainElementTagService;

@Service
public class DomainCacheServiceImpl implements DomainCacheService {

    private static final Logger log = LoggerFactory.getLogger(DomainCacheServiceImpl.class);

    private final DomainTypeCollectionDao dtcDao;
    private final UserRegionVersionProvider userRegionVersionProvider;
    private final DomainElementTagService domainElementTagService;
    /**
     * Not final because it is assigned in setup after construction; every cache-backed method
     * reads this shared field.
     */
    private GUIMpDomainCache domainCache;
    /**
     * Created here rather than injected; used to build the full element DTOs and the DTOs passed
     * to the read-access check.
     */
    private DomainElementConverter deConverter = new DomainElementConverter();

    @Override
    public void setup(GUIMpDomainCache domainCache) {
        this.domainCache = domainCache;
        log.info("domain cache ready to use");
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementBasicDto> findCollectionElements(
        DomainObjectImpl domainElement, String collectionCode, String collectionParentTypeCode, String currentProfileCode) {
        return getSubCollectionFromCache(domainElement, collectionCode, collectionParentTypeCode);
    }

    @Override
    @Transactional
    public DomainElementDto getCompleteDomainElement(String elementPath, String currentProfileCode) {
        long start = System.currentTimeMillis();
        DomainElementDto result = getDomainObject(currentProfileCode, elementPath)
            .map(model -> deConverter.toCompleteDto((DomainObjectImpl)model)).orElse(null);
        log.trace("cached element collect in time {}", (System.currentTimeMillis() - start));
        return result;
    }

    @Override
    public List<DomainTreeElementDto> findCollectionOfRootType(
        boolean forceFromDB, String filter, String currentProfileCode) {
        List<DomainTreeElementDto> result = new ArrayList<>();
        for (DomainObjectType objType : getRootCollection(currentProfileCode)) {
            DomainObjectTypeImpl dto = (DomainObjectTypeImpl) objType;
            DomainTreeElementDto treeElement = new DomainTreeElementDto(
                dto.getId(), dto.getCode(), dto.getName(), dto.isVisible(), dto.isMultiple(), dto.getCode(),
                dto.getParentTypeCode(), true, true).withOrder(dto.getOrder());
            if (isFilterFulfilled(treeElement, filter, "/", currentProfileCode)) {
                result.add(treeElement);
            }
        }
        // The database fallback runs only when the cache produced nothing, the caller asked for it
        // and no filter is set; a non-blank filter with no matches returns the empty list. The DAO
        // result is returned as it comes, without the CollectionOrder sort.
        if (result.isEmpty() && forceFromDB && StringUtils.isBlank(filter)) {
            result = dtcDao.findCollectionOfRootType(currentProfileCode);
        } else {
            result.sort(new CollectionOrder());
        }
        return result;
    }

    @Override
    public boolean isFilterFulfilled(DomainTreeElementDto dto, String filter, String parentPath, String currentProfileCode) {
        if (StringUtils.isBlank(filter)) return true;
        if (StringUtils.containsIgnoreCase(dto.getCode(), filter)) return true;

        List<DomainTreeElementDto> elements = findCollectionElements(parentPath, dto.getId(), currentProfileCode);
        // Ensures exactly one separator before the token, e.g. "/" stays "/" and "/a" becomes
        // "/a/".
        String normalizedParent = parentPath + (parentPath.endsWith("/") ? "" : "/");

        for (DomainTreeElementDto element : elements) {
            String domainToken = DomainTokenResolver.resolveFullToken(element.getCollectionCode(), element.getCode());
            StringBuilder elementPath = new StringBuilder(normalizedParent).append(domainToken);
            if (StringUtils.containsIgnoreCase(elementPath, filter)) return true;
            // Each element gets a fresh visited map, so a descendant shared by two elements can be
            // checked twice, once per element.
            if (isFilterFulfilled(getDomain(elementPath.toString(), currentProfileCode).getChildren(), filter, new HashMap<>()))
                return true;
        }
        return false;
    }

    /**
     * Depth-first search for any node whose path contains the filter, ignoring case; a blank
     * filter matches at once, and an empty collection gives false.
     */
    private boolean isFilterFulfilled(Collection<DomainObjectImpl> domainObject, String filter, Map<Integer, Boolean> visited) {
        if (StringUtils.isBlank(filter)) return true;
        for (DomainObjectImpl child : domainObject) {
            // The id is marked before recursing so that a cycle through references ends instead of
            // recursing forever.
            if (isElementAlreadyVisited(visited, child.getId())) continue;
            markElementVisited(child.getId(), visited);

            if (StringUtils.containsIgnoreCase(child.getPath(), filter)) return true;
            if (isFilterFulfilled(child.getChildren(), filter, visited)) return true;
        }
        return false;
    }

    @Override
    public List<DomainTreeElementDto> findCollectionElements(
        String parentPath, Integer collectionId, String currentProfileCode) {
        return findCollectionElements(parentPath, collectionId, null, currentProfileCode);
    }

    @Override
    public List<DomainTreeElementDto> findCollectionElements(
        String parentPath, Integer collectionId, String filter, String currentProfileCode) {
        long start = System.currentTimeMillis();
        List<DomainTreeElementDto> result = new ArrayList<>();
        List<DomainTreeElementReferenceDto> references = new ArrayList<>();
        // Resolved from the cache tree first and from the database otherwise; the code is needed
        // to tell references in this collection apart from other children.
        String collectionCode = getCollectionTypeCode(collectionId, currentProfileCode);
        getDomainObject(currentProfileCode, parentPath).ifPresent(element -> {
            DomainObjectImpl castedElement = (DomainObjectImpl) element;
            // A parent without children, or a path missing from the cache, leaves both lists
            // empty, and the method returns an empty list.
            if (!castedElement.getChildren().isEmpty()) {
                findCollectionElements(collectionId, filter, result, references, collectionCode, castedElement);
            }
        });
        result.sort(Comparator.comparing(AbstractCommonDto::getCode));
        references.sort(Comparator.comparing(AbstractCommonDto::getCode));
        result.addAll(references);
        log.trace("cached tree elements collected in time {} ms", (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * Fills the two output lists in place; nothing is added when the parent is neither the root
     * nor readable by the user.
     */
    private void findCollectionElements(Integer collectionId, String filter, List<DomainTreeElementDto> result, List<DomainTreeElementReferenceDto> references, String collectionCode, DomainObjectImpl element) {
        if (isRootObjectOrHasRequiredReadRights(element)) {
            for (DomainObjectImpl child : element.getChildren()) {
                // A singleton list reuses the path-based filter for the child and its whole
                // subtree, so a child is kept when it or any descendant matches.
                if (isFilterFulfilled(Collections.singletonList(child), filter, new HashMap<>())) {
                    DomainObjectTypeImpl collection = (DomainObjectTypeImpl) child.getCollection();
                    // The reference test comes first, so a child referenced in this collection is
                    // listed only as a reference. References are selected by collection code,
                    // while real children must also belong to the collection with the requested
                    // id.
                    if (element.isReferenceInCollection(collectionCode, child.getId())) {
                        references.add(new DomainTreeElementReferenceDto(
                            child.getId(), child.getCode(), child.getName(), child.getPath(),
                            collection.isVisible(), collection.isMultiple(), collection.getCode(), collection.getParentTypeCode()));
                    } else if (element.isRealChild(child.getId()) && collection.getId().equals(collectionId)) {
                        result.add(
                            new DomainTreeElementDto(
                                child.getId(), child.getCode(), child.getName(), collection.isVisible(), collection.isMultiple(), collection.getCode(),
                                collection.getParentTypeCode(), false, true));
                    }
                }
            }
        }
    }

    /**
     * The root skips the tag check; every other node is converted to a complete DTO only to ask
     * the tag service for read access.
     */
    private boolean isRootObjectOrHasRequiredReadRights(DomainObjectImpl domainObject) {
        return isRootElement(domainObject) || domainElementTagService.hasReadAccess(deConverter.toCompleteDto(domainObject));
    }

    /**
     * Only the cached root is expected to have a null id, which is what separates it from real
     * elements here.
     */
    private boolean isRootElement(DomainObjectImpl domainObject) {
        return domainObject.getId() == null;
    }

    /**
     * Returns the code of the first cached collection with this id found depth-first from the
     * root; if the cache gives nothing, it asks the DAO and may still return an empty string when
     * neither source knows the id.
     */
    private String getCollectionTypeCode(int collectionId, String currentProfileCode) {
        DomainObjectImpl root = (DomainObjectImpl) getDomainObject(currentProfileCode, "/").orElse(null);
        String result = searchInChild(root, collectionId, new HashMap<>());
        if (StringUtils.isBlank(result)) {
            Optional<DomainTypeCollection> collectionOpt = dtcDao.findById(collectionId);
            if (collectionOpt.isPresent()) {
                result = collectionOpt.get().getCode();
            }
        }
        return result;
    }

    /**
     * Pre-order search that returns the first child whose collection id matches; a null root or an
     * already visited node gives the empty string that the caller treats as not found.
     */
    private String searchInChild(DomainObjectImpl root, int collectionId, Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(root, visited)) return "";
        for (DomainObjectImpl child : root.getChildren()) {
            DomainObjectTypeImpl coll = (DomainObjectTypeImpl) child.getCollection();
            if (coll.getId() == collectionId) {
                return coll.getCode();
            }
            // Only children are marked, not the starting node, so the root is never recorded in
            // the visited map.
            markElementVisited(child.getId(), visited);
            String result = searchInChild(child, collectionId, visited);
            if (StringUtils.isNotBlank(result)) {
                return result;
            }
        }
        return "";
    }

    @Override
    public List<DomainTreeElementDto> findSubCollections(String fullPath, String currentProfileCode) {
        return getDomainObject(currentProfileCode, fullPath).map(element -> findSubCollections((DomainObjectImpl)element))
            .orElse(Collections.emptyList());
    }

    @Override
    public List<DomainTreeElementDto> findSubCollections(DomainObjectImpl element) {
        List<DomainTreeElementDto> result = new ArrayList<>();
        if (element == null || element.getCollection() == null || !isRootObjectOrHasRequiredReadRights(element)) {
            return result;
        }
        for (DomainObjectType subColl : element.getCollection().getChildrenTypes()) {
            DomainObjectTypeImpl coll = (DomainObjectTypeImpl) subColl;
            result.add(
                new DomainTreeElementDto(
                    coll.getId(), coll.getCode(), coll.getName(), coll.isVisible(), coll.isMultiple(), coll.getCode(),
                    coll.getParentTypeCode(), true,
                    hasChildrenOfCollection(element.getChildren(), coll)).withOrder(coll.getOrder()));
        }
        result.sort(new CollectionOrder());
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementCollectionDto> findElementSubCollections(DomainObjectImpl element, String currentProfileCode) {
        List<DomainElementCollectionDto> result = new ArrayList<>();
        String parentCollectionType = element.getCollectionType();
        // Fetched once before the loop, because every collection lookup in it needs the same
        // version set.
        Set<Integer> userRegionVersionsId = getUserRegionVersionsIdForCurrentUser(currentProfileCode);
        for (DomainObjectType subColl : element.getCollection().getChildrenTypes()) {
            DomainObjectTypeImpl coll = (DomainObjectTypeImpl) domainCache.getCollection(currentProfileCode, subColl.getCode(), parentCollectionType, userRegionVersionsId);
            result.add(
                new DomainElementCollectionDto(
                    coll.getId(), coll.getCode(), coll.getName(), coll.isVisible(), coll.isMultiple(), coll.getCode(),
                    coll.getParentTypeCode(), true,
                    findCollectionElements(element, coll.getCode(), parentCollectionType, currentProfileCode).size())
                    .withOrder(coll.getOrder()));
        }
        result.sort(new CollectionOrder());
        return result;
    }

    private Set<Integer> getUserRegionVersionsIdForCurrentUser(String currentProfileCode) {
        return userRegionVersionProvider.getUserRegionVersionsIdForCurrentUser(currentProfileCode);
    }

    /**
     * True when any child with a non-negative id belongs to a collection of the same collection
     * type as coll; the comparison is by type, not by collection identity.
     */
    private static boolean hasChildrenOfCollection(Set<DomainObjectImpl> children, DomainObjectTypeImpl coll) {
        for (DomainObjectImpl child : children) {
            if (child.getId() < 0) continue;
            if (child.getCollection().getCollectionType().equals(coll.getCollectionType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DomainTreeElementDto getCollection(String collectionCode, String parentTypeCode, String currentProfileCode) {
        DomainObjectTypeImpl coll = (DomainObjectTypeImpl) domainCache.getCollection(
            currentProfileCode, collectionCode, parentTypeCode, getUserRegionVersionsIdForCurrentUser(currentProfileCode));
        if (coll != null) {
            return new DomainTreeElementDto(
                coll.getId(), coll.getCode(), coll.getName(), coll.isVisible(), coll.isMultiple(), coll.getCode(),
                coll.getParentTypeCode(), true, true).withOrder(coll.getOrder());
        }
        return null;
    }

    @Override
    public Object[] findCollectionCodeAndVisibility(Integer elementId, String currentProfileCode) {
        DomainObjectImpl parent = (DomainObjectImpl) domainCache.getDomain(currentProfileCode, "/");
        return processChildren(elementId, parent, new HashMap<>());
    }

    @Override
    public List<DomainElementDto> findElementsOfCollectionType(String collectionTypeCode, String currentProfileCode) {
        List<DomainElementDto> result = new ArrayList<>();
        DomainObjectImpl root = (DomainObjectImpl) domainCache.getDomain(currentProfileCode, "/");
        findOfCollectionTypeInChildren(collectionTypeCode, result, root, new HashMap<>());
        return result;
    }

    @Override
    public List<DomainReferenceDto> findElementsToCopy(
            String parentPath, String collectionCode, String collectionParentCode, String currentProfileCode) {
        log.info("enter findElementsToCopy, parent={}, coll={}, collParent={}, profile={}", parentPath, collectionCode, collectionParentCode, currentProfileCode);
        String collectionType = findCollectionType(parentPath, collectionCode, collectionParentCode, currentProfileCode);
        log.info("detected collection type:  {}", collectionType);
        List<DomainReferenceDto> result = new ArrayList<>();
        DomainObjectImpl root = (DomainObjectImpl) domainCache.getDomain(currentProfileCode, "/");
        // Replacing the root path with "#" stops an element whose path is "/" from counting as a
        // prefix of the root.
        findElementsOfCollectionTypeWithoutPredecessors(collectionType, result, root, "/".equals(parentPath) ? "#" : parentPath, new HashMap<>());
        result.sort(Comparator.comparing(DomainReferenceDto::getPath));
        return result;
    }

    /**
     * With no parent collection code, the type is that of the element at parentPath; otherwise it
     * is the type code of the named collection. It returns null when that collection is not
     * cached, and the callers then match nothing, because they test the type for null.
     */
    private String findCollectionType(String parentPath, String collectionCode, String collectionParentCode, String currentProfileCode) {
        String collectionType;
        if (StringUtils.isBlank(collectionParentCode)) {
            DomainObjectImpl element = (DomainObjectImpl) domainCache.getDomain(currentProfileCode, parentPath);
            collectionType = element.getCollectionType();
        } else {
            DomainObjectTypeImpl collection = (DomainObjectTypeImpl) domainCache.getCollection(currentProfileCode, collectionCode, collectionParentCode, getUserRegionVersionsIdForCurrentUser(currentProfileCode));
            if (collection == null) {
                return null;
            }
            collectionType = collection.getTypeCode();
        }
        return collectionType;
    }

    @Override
    public Set<DomainReferenceDto> findElementsToReference(
            String parentPath, String collectionCode, String collectionParentCode, String currentProfileCode) {
        String collectionType = findCollectionType(parentPath, collectionCode, collectionParentCode, currentProfileCode);
        List<DomainReferenceDto> result = new ArrayList<>();
        DomainObjectImpl root = (DomainObjectImpl) domainCache.getDomain(currentProfileCode,  "/");
        DomainObjectImpl parent = (DomainObjectImpl) domainCache.getDomain(currentProfileCode, parentPath);
        Set<String> referencesToSkip = new HashSet<>();
        // Paths already referenced in this collection are collected first; the search skips those
        // nodes and their whole subtrees.
        for (DomainObjectImpl child : parent.getChildren()) {
            if (parent.isReferenceInCollection(collectionCode, child.getId())) {
                referencesToSkip.add(child.getPath());
            }
        }
        // The path passed down is the collection's own path, and it stays the same at every level
        // of the recursion.
        findElementsOfCollectionTypeWithoutCurrentElement(collectionType, result, root, parentPath + collectionCode, referencesToSkip, new HashMap<>());
        result.sort(Comparator.comparing(DomainReferenceDto::getPath));
        return new LinkedHashSet<>(result);
    }

    @Override
    public Set<String> findChildrenCodes(String parentPath, String collectionCode, Integer elementIdToSkip, String currentProfileCode) {
        DomainObjectImpl element = (DomainObjectImpl) domainCache.getDomain(currentProfileCode, parentPath);
        Set<String> result = new HashSet<>();
        if (element != null) {
            for (DomainObjectImpl child : element.getChildren()) {
                if (child.getId().equals(elementIdToSkip)) continue;
                if ((element.isRealChild(child.getId()) && child.getCollection().getCode().equals(collectionCode)) ||
                        element.isReferenceInCollection(collectionCode, child.getId())) {
                    result.add(child.getCode());
                }
            }
        }
        return result;
    }

    /**
     * Depth-first walk adding real children of the type, except any element whose path equals the
     * path it would have if it sat directly in the target collection, i.e. one already living
     * there.
     */
    private void findElementsOfCollectionTypeWithoutCurrentElement(
        String collectionTypeCode, List<DomainReferenceDto> result, DomainObjectImpl parent, String parentPath, Set<String> referencesToSkip, Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(parent, visited)) return;
        visited.put(parent.getId(), true);
        for (DomainObjectImpl element : parent.getChildren()) {
            // Skipping before the recursion also leaves out everything below an element that is
            // already referenced.
            if (referencesToSkip.contains(element.getPath())) continue;
            StringBuilder tmpPath = new StringBuilder(DomainTokenResolver.resolveFullToken(parentPath, element.getCode()));
            if (collectionTypeCode != null && collectionTypeCode.equals(element.getCollectionType()) && parent.isRealChild(element.getId())
                    && !tmpPath.toString().equals(element.getPath())) {
                DomainReferenceDto selected = new DomainReferenceDto(element.getId(), element.getCode(), element.getName(), element.isHead(), null, null);
                selected.setPath(element.getPath());
                result.add(selected);
            }
            findElementsOfCollectionTypeWithoutCurrentElement(collectionTypeCode, result, element, parentPath, referencesToSkip, visited);
        }
    }

    /**
     * Depth-first walk adding real children of the type, except an element whose path is a prefix
     * of parentPath; the recursion still descends below an excluded element.
     */
    private void findElementsOfCollectionTypeWithoutPredecessors(
        String collectionTypeCode, List<DomainReferenceDto> result, DomainObjectImpl parent, String parentPath, Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(parent, visited)) return;
        markElementVisited(parent.getId(), visited);
        for (DomainObjectImpl element : parent.getChildren()) {
            if (collectionTypeCode != null && collectionTypeCode.equals(element.getCollectionType()) && parent.isRealChild(element.getId())
                && !parentPath.startsWith(element.getPath())) {
                DomainReferenceDto selected = new DomainReferenceDto(element.getId(), element.getCode(), element.getName(), element.isHead(), null, null);
                selected.setPath(element.getPath());
                result.add(selected);
            }
            findElementsOfCollectionTypeWithoutPredecessors(collectionTypeCode, result, element, parentPath, visited);
        }
    }

    /**
     * The type code must not be null here, because equals is called on it for every child.
     */
    private void findOfCollectionTypeInChildren(String collectionTypeCode, List<DomainElementDto> result, DomainObjectImpl parent, Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(parent, visited)) return;
        markElementVisited(parent.getId(), visited);
        for (DomainObjectImpl element : parent.getChildren()) {
            if (collectionTypeCode.equals(element.getCollectionType()) && parent.isRealChild(element.getId())) {
                result.add(deConverter.toCompleteDto(element));
            }
            findOfCollectionTypeInChildren(collectionTypeCode, result, element, visited);
        }
    }

    /**
     * Returns the first match in depth-first order, or null when the subtree has none or the
     * parent is null or already visited.
     */
    private Object[] processChildren(Integer elementId, DomainObjectImpl parent, Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(parent, visited)) return null;
        markElementVisited(parent.getId(), visited);
        for (DomainObjectImpl child : parent.getChildren()) {
            // An element also matches through copyFrom, so asking for the source id can find a
            // copied element.
            if (child.getId().equals(elementId) || (child.getCopyFrom() != null && child.getCopyFrom().equals(elementId))) {
                DomainObjectTypeImpl collDto = (DomainObjectTypeImpl) child.getCollection();
                return new Object[]{collDto.getCode(), collDto.isVisible()};
            } else {
                Object[] result = processChildren(elementId, child, visited);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }


    /**
     * Stops a walk at a missing node or at an id already seen; the root's null id is a valid
     * HashMap key, so the root is tracked too.
     */
    private boolean noFurtherActionPossible(DomainObjectImpl domainObject, Map<Integer, Boolean> visited) {
        return domainObject == null || isElementAlreadyVisited(visited, domainObject.getId());
    }

    /**
     * A missing entry and a false entry both count as not visited.
     */
    private boolean isElementAlreadyVisited(Map<Integer, Boolean> visited, Integer elementId) {
        return (visited.get(elementId) != null && visited.get(elementId));
    }

    private void markElementVisited(Integer elementId, Map<Integer, Boolean> visited) {
        visited.put(elementId, true);
    }

    /**
     * Package-private so callers in the package can reach the cache without the DTO conversions;
     * it yields empty when the cache is not set yet or the path is not cached.
     */
    Optional<DomainObject> getDomainObject(String profileCode, String objectPath) {
        if (domainCache != null) {
            return Optional.ofNullable(domainCache.getDomain(profileCode, objectPath));
        }
        return Optional.empty();
    }

    @Override
    public List<DomainObjectType> getRootCollection(String currentProfileCode) {
        return domainCache.getRootCollection(currentProfileCode, getUserRegionVersionsIdForCurrentUser(currentProfileCode));
    }

    @Override
    public boolean hasRootInCache(String currentProfileCode) {
        return domainCache.hasRootInCache(currentProfileCode);
    }


    private List<DomainElementBasicDto> getSubCollectionFromCache(
        DomainObjectImpl domainElement, String collectionCode, String collectionParentTypeCode) {
        log.trace("getSubCollectionFromCache({},{},{})", domainElement, collectionCode, collectionParentTypeCode);
        long start = System.currentTimeMillis();

        List<DomainObject> children;
        if (domainElement != null) {
            children = domainElement.getChildren(collectionCode);
        } else {
            children = new ArrayList<>();
        }
        List<DomainElementBasicDto> result = new ArrayList<>();
        List<DomainReferenceDto> references = new ArrayList<>();

        for (DomainObject child : children) {
            // The region supplies the version id and region code for both DTO kinds, so each child
            // here must have a region.
            RegionCached region = child.getRegion();
            boolean isChildHead = ((DomainObjectImpl)child).isHead();
            if (domainElement != null && domainElement.isReferenceInCollection(collectionCode, child.getId())) {
                DomainReferenceDto ref = new DomainReferenceDto(child.getId(), child.getCode(), child.getName(), isChildHead, region.getVersionId(), region.getRegionCode());
                // A reference path ends with "/" and is built from the plain path when the child's
                // collection allows many entries, and from the full path otherwise.
                if (((DomainObjectTypeImpl)((DomainObjectImpl)child).getCollection()).isMultiple()) {
                    ref.setPath(child.getPath() + "/");
                } else {
                    ref.setPath(((DomainObjectImpl)child).getFullPath() + "/");
                }
                ref.setDescription(child.getDescription());
                references.add(ref);
            } else {
                result.add(new DomainElementBasicDto(child.getId(), child.getCode(), child.getName(),
                    child.getDescription(), isChildHead, region.getVersionId(), region.getRegionCode()));
            }
        }

        result.sort(Comparator.comparing(AbstractCommonDto::getCode));
        references.sort(Comparator.comparing(AbstractCommonDto::getCode));
        result.addAll(references);
        log.trace("getSubCollectionFromCache {}/{} time {}", domainElement, collectionCode, System.currentTimeMillis() - start);
        return result;
    }

    @Override
    public List<DomainAttribute> findAllAttributesForCurrentProfileCode(String currentProfileCode) {
        return getDomainObject(currentProfileCode, "/")
                .map(root -> {
                    List<DomainAttribute> result = new ArrayList<>();
                    findAttributes((DomainObjectImpl) root, result, new HashMap<>(), false);
                    return result;
                })
                .orElse(Collections.emptyList());
    }

    /**
     * Walks only the non-reference children, so an element reached through a reference adds its
     * attributes only through its real parent, and the visited map stops repeats.
     */
    private void findAttributes(DomainObjectImpl parent, List<DomainAttribute> result, Map<Integer, Boolean> visited, boolean includeTypeDefaults) {
        if (noFurtherActionPossible(parent, visited)) return;
        markElementVisited(parent.getId(), visited);
        for (DomainObjectImpl child : parent.getNotRefChildren()) {
            result.addAll(child.getAttributes());
            result.addAll(child.getDynamicAttributes());
            if (includeTypeDefaults) {
                addMissingTypeAttributes(child, result);
            }
            findAttributes(child, result, visited, includeTypeDefaults);
        }
    }

    @Override
    public List<DomainAttribute> findAllAttributesWithTypeDefaults(Set<String> profiles, String currentProfileCode) {
        if (CollectionUtils.isEmpty(profiles)) {
            return getDomainObject(currentProfileCode, "/")
                .map(root -> {
                    List<DomainAttribute> result = new ArrayList<>();
                    findAttributes((DomainObjectImpl) root, result, new HashMap<>(), true);
                    return result;
                }).orElse(Collections.emptyList());
        } else {
            List<DomainAttribute> result = new ArrayList<>();
            for (String profile : profiles) {
                DomainObjectImpl root = (DomainObjectImpl) getDomainObject(profile, "/").orElse(null);
                findAttributes(root, result, new HashMap<>(), true);
            }
            return result;
        }
    }

    /**
     * Adds a default attribute for each definition of the element's type whose code is not already
     * present among its static or dynamic attributes. For example, a type defining a, b and c on
     * an element holding a and a dynamic b gains only c. The new attributes use id 0, the
     * element's id, and the definition's default value and type.
     */
    private void addMissingTypeAttributes(DomainObjectImpl element, List<DomainAttribute> result) {
        DomainObjectType type = element.getTypeCollection();
        if (type == null) return;
        Set<String> existingCodes = new HashSet<>();
        element.getAttributes().forEach(a -> existingCodes.add(a.getCode()));
        element.getDynamicAttributes().forEach(a -> existingCodes.add(a.getCode()));
        for (AttributeDefinition attrDef : type.getAttributeDefinitions()) {
            if (!existingCodes.contains(attrDef.getCode())) {
                DomainAttributeDto dto = new DomainAttributeDto(0, element.getId(), attrDef.getCode());
                dto.setName(attrDef.getName());
                dto.setDescription(attrDef.getDescription());
                dto.setRawValue(attrDef.getDefaultValue());
                dto.setRawType(attrDef.getDefaultType());
                result.add(new DomainAttribute(dto, element, null));
            }
        }
    }

    @Override
    public DomainAttribute findAttributeOrThrow(String fullCode, String currentProfileCode) {
        return findDomainAttribute(fullCode, currentProfileCode)
            .orElseThrow(() -> new DomainElementNotFoundException(fullCode, currentProfileCode));
    }

    @Override
    public Optional<DomainAttribute> findAttribute(String fullCode, String currentProfileCode) {
        return findDomainAttribute(fullCode, currentProfileCode);
    }

    /**
     * Expects "path{attr}" with the closing brace last, e.g. "/x/y{rate}" gives path "/x/y" and
     * attribute "rate". A code without '{' makes substring throw StringIndexOutOfBoundsException.
     */
    private Optional<DomainAttribute> findDomainAttribute(String fullCode, String currentProfileCode) {
        String path = fullCode.substring(0, fullCode.indexOf('{'));
        String attrCode = fullCode.substring(fullCode.indexOf('{') + 1, fullCode.length() - 1);
        return getDomainObject(currentProfileCode, path).flatMap(domain -> domain.getFromAllAttributes(attrCode));
    }

    @Override
    public boolean isInvalid(String currentProfileCode) {
        domainCache.getDomain(currentProfileCode, "/");		// just touch cache to init it
        return !domainCache.isValid(currentProfileCode, getUserRegionVersionsIdForCurrentUser(currentProfileCode));
    }

    @Override
    public DomainElementDto getHead(String profileCode, String elementPath) {
        return getHead(profileCode, LoginHelper.getCurrentUserName(), elementPath);
    }

    @Override
    public DomainElementDto getHead(String profileCode, String userName, String elementPath) {
        return getHead(profileCode, userName, elementPath, null);
    }

    @Override
    public DomainElementDto getHead(String profileCode, String userName, String elementPath, RegionVersionIdentifier versionIdentifier) {
        log.debug("getting domain's head element for profileCode={}, username={}, elementPath={}, version identifier={}", profileCode, userName, elementPath, versionIdentifier);
        DomainObjectImpl element = (DomainObjectImpl) domainCache.getHeadDomain(profileCode, userName, elementPath, versionIdentifier);
        if (element == null) {
            log.debug("no head element found, returning null");
            return null;
        }
        return deConverter.toCompleteDto(element);
    }

    @Override
    public boolean containsChild(String profileCode, String userName, String parentPath, int childId) {
        DomainObjectImpl parent = (DomainObjectImpl) domainCache.getHeadDomain(profileCode, userName, parentPath);
        if (parent == null) return false;
        return parent.getChildren().stream()
            .anyMatch(child -> child.getId() == childId);
    }

    @Override
    public DomainObjectImpl getDomain(String elementPath, String currentProfileCode) {
        return getDomainForProfile(currentProfileCode, elementPath);
    }

    @Override
    public DomainObjectImpl getDomainForProfile(String profileCode, String elementPath) {
        return (DomainObjectImpl) domainCache.getDomain(profileCode, elementPath);
    }

    @Override
    public DomainObjectImpl getDomainForProfileWithAllVersions(String profileCode, String elementPath) {
        return (DomainObjectImpl) domainCache.getDomainWithAllVersions(profileCode, elementPath);
    }

    @Override
    public void removeFromCache(String path, String currentProfileCode) {
        String parentPath = StringUtils.substringBeforeLast(path.substring(0, path.length() - 1), "/");
        log.info("remove(path={}), parentPath={}", path, parentPath);
        domainCache.remove(currentProfileCode, parentPath, path,
                    getUserRegionVersionsIdForCurrentUser(currentProfileCode));
    }

    @Override
    public void reloadChild(String childPath, int id, String previousCode, String currentProfileCode) {
        String parentPath = StringUtils.substringBeforeLast(childPath.substring(0, childPath.length() - 1), "/");
        log.info("reloadChild(chilPath={}, id={}), parentPath={}, previousCode={}", childPath, id, parentPath, previousCode);
        domainCache.reload(currentProfileCode, parentPath, childPath, id, previousCode,
            getUserRegionVersionsIdForCurrentUser(currentProfileCode));
    }

    @Override
    public Collection<DomainElementBasicDto> findAllElements(String currentProfileCode) {
        return getDomainObject(currentProfileCode, "/")
                .map(root -> {
                    List<DomainElementBasicDto> result = new ArrayList<>();
                    findAllElements((DomainObjectImpl) root, result, new HashMap<>());
                    return result;
                })
                .orElse(Collections.emptyList());
    }

    @Override
    public void invalidateCache() {
        domainCache.invalidateCache();
    }

    /**
     * A node with an empty or null code, such as one without a code at the root, is left out, but
     * its children are still visited. References are followed too, and the visited map keeps each
     * id to a single entry.
     */
    private void findAllElements(DomainObjectImpl parent, List<DomainElementBasicDto> result, Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(parent, visited)) return;
        markElementVisited(parent.getId(), visited);
        if (StringUtils.isNotEmpty(parent.getCode())) {
            RegionCached region = parent.getRegion();
            DomainElementBasicDto element = new DomainElementBasicDto(
                parent.getId(), parent.getCode(), parent.getName(),
                parent.getDescription(), parent.isHead(), region.getVersionId(), region.getRegionCode());
            element.setTags(toTagDtoList(parent.getTagList()));
            result.add(element);
        }
        for (DomainObjectImpl child : parent.getChildren()) {
            findAllElements(child, result, visited);
        }
    }

    /**
     * A null tag list gives an empty list instead of an exception.
     */
    private List<TagDto> toTagDtoList(List<Tag> tags) {
        return Optional.ofNullable(tags).stream()
            .flatMap(Collection::stream)
            .map(toTagDto())
            .collect(Collectors.toList());
    }

    /**
     * Copies id, name, description, access-control flag and active flag into a new TagDto for each
     * tag.
     */
    private Function<Tag, TagDto> toTagDto() {
        return tag -> {
            TagDto tagDto = new TagDto();
            tagDto.setId(tag.getId());
            tagDto.setName(tag.getName());
            tagDto.setDescription(tag.getDescription());
            tagDto.setAccessControl(tag.isAccessControl());
            tagDto.setActive(tag.isActive());
            return tagDto;
        };
    }

    /**
     * Takes only the DAO and the two services; the cache is supplied later through setup.
     */
    public DomainCacheServiceImpl(DomainTypeCollectionDao dtcDao,
        UserRegionVersionProvider userRegionVersionProvider,
        DomainElementTagService domainElementTagService) {
        this.dtcDao = dtcDao;
        this.userRegionVersionProvider = userRegionVersionProvider;
        this.domainElementTagService = domainElementTagService;
    }

    /**
     * Sorts by ascending order value and then by code, e.g. orders 2 and 5 put the first entry
     * first, and equal orders with codes "A" and "B" put "A" first.
     */
    private final class CollectionOrder implements Comparator<DomainTreeElementDto> {
        @Override
        public int compare(DomainTreeElementDto o1, DomainTreeElementDto o2) {
            int result = o1.getOrder() - o2.getOrder();
            if (result == 0) {
                return o1.getCode().compareTo(o2.getCode());
            }
            return result;
        }
    }

}
