/*
 * Declares operations on domain data. Most of them take a profile code, and many narrow the result
 * further by region, search string or version. Some return DTOs, while others return
 * runtime-library types such as DomainObjectImpl, DomainObjectType and DomainAttribute directly.
 * The interface also declares maintenance calls that take a GUIMpDomainCache, remove or reload
 * single entries, or invalidate everything.
 */
package pl.dormezo.mpp.mp.service.domain;

import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import pl.dormezo.mpp.cache.domain.GUIMpDomainCache;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;

public interface DomainCacheService {

    List<DomainElementBasicDto> findCollectionElements(DomainObjectImpl domain, String region, String profile, String searchString);

    DomainElementDto getCompleteDomainElement(String code, String profileCode);

    List<DomainTreeElementDto> findCollectionOfRootType(boolean activeOnly, String region, String profile);

    /**
     * Same lookup as the overload below it, but without a search string.
     */
    List<DomainTreeElementDto> findCollectionElements(String code, Integer collectionId, String profileCode);

    List<DomainTreeElementDto> findCollectionElements(String code, Integer collectionId, String profileCode, String searchString);

    List<DomainTreeElementDto> findSubCollections(String code, String profileCode);

    List<DomainTreeElementDto> findSubCollections(DomainObjectImpl domain);

    List<DomainElementCollectionDto> findElementSubCollections(DomainObjectImpl domain, String profile);

    DomainTreeElementDto getCollection(String code, String profileCode, String collectionCode);

    List<DomainObjectType> getRootCollection(String profileCode);

    boolean hasRootInCache(String profileCode);

    /**
     * Returns an untyped array. The implementation fixes what each position holds, so callers must
     * cast by index.
     */
    Object[] findCollectionCodeAndVisibility(Integer id, String profileCode);

    List<DomainElementDto> findElementsOfCollectionType(String code, String profileCode);

    /**
     * Returns a List, whereas findElementsToReference returns a Set, so only the reference lookup
     * cannot hold duplicate entries.
     */
    List<DomainReferenceDto> findElementsToCopy(String profileCode, String collectionCode, String region, String searchString);

    void setup(GUIMpDomainCache cache);

    Set<DomainReferenceDto> findElementsToReference(String profileCode, String collectionCode, String region, String searchString);

    /**
     * atVersion is a boxed Integer and may be null, unlike the primitive int ids taken by
     * containsChild and reloadChild.
     */
    Set<String> findChildrenCodes(String profileCode, String collectionCode, Integer atVersion, String searchString);

    List<DomainAttribute> findAllAttributesForCurrentProfileCode(String profileCode);

    List<DomainAttribute> findAllAttributesWithTypeDefaults(Set<String> diff, String profileCode);

    DomainAttribute findAttributeOrThrow(String code, String profileCode);

    /**
     * Optional-returning counterpart of findAttributeOrThrow, for callers that handle a missing
     * attribute themselves.
     */
    Optional<DomainAttribute> findAttribute(String code, String profileCode);

    boolean isInvalid(String profileCode);

    /**
     * The getHead overloads narrow the lookup step by step: profile and code, then a region code,
     * then a specific RegionVersionIdentifier.
     */
    DomainElementDto getHead(String profileCode, String code);

    DomainElementDto getHead(String profileCode, String code, String regionCode);

    DomainElementDto getHead(String profileCode, String name, String regionCode, RegionVersionIdentifier version);

    boolean containsChild(String profileCode, String parentName, String regionCode, int elementId);

    DomainObjectImpl getDomain(String profileCode, String regionCode);

    DomainObjectImpl getDomainForProfile(String profileCode, String regionVersionCode);

    DomainObjectImpl getDomainForProfileWithAllVersions(String profileCode, String regionVersionCode);

    void removeFromCache(String code, String profileCode);

    void reloadChild(String profileCode, int id, String code, String parentCode);

    boolean isFilterFulfilled(DomainTreeElementDto domainElement, String searchValue, String collectionCode, String profileCode);

    Collection<DomainElementBasicDto> findAllElements(String profileCode);

    void invalidateCache();

}
