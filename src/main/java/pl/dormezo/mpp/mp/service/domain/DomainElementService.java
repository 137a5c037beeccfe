/*
 * Declares the operations on domain elements: saving, removing, cloning, importing, region-version
 * assignment and lookups. The domain import uses them one level at a time. findAllChildren loads a
 * parent's stored children, and importCompleteElement saves each matched or new element.
 * importReferences then adds references to the element just saved. countAllDescendant is read
 * before remove so that deletions can be counted.
 */
package pl.dormezo.mpp.mp.service.domain;

import javax.validation.constraints.NotNull;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementInfo;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

/**
 * Writes and queries for domain elements. Most mutating calls take the profile code explicitly;
 * several id-based lookups do not.
 */
public interface DomainElementService {

    DomainElementBasicDto save(DomainElementBasicDto domainElementBasicDto, String profileCode);

    /**
     * The import removes unmatched stored children through this overload. It reads their
     * descendant count with countAllDescendant first, because that count is taken before removal.
     */
    void remove(DomainElementBasicDto domainElementBasicDto, String profileCode);

    void removeElementAndReferences(DomainElementBasicDto element, List<DomainReferenceDto> selectedReferences, String profileCode);

    String getFullPathToElement(Integer id, boolean isRegion);

    void revertDomainElementModification(Integer id, MpOperation operationFromSession, String profileCode);

    void cloneObject(DomainElementDto target, String profileCode);

    DomainElementBasicDto saveAttributes(DomainElementDto domainElementDto, List<DomainElementAttributeDto> changedAttributes, String profileCode);

    DomainElementBasicDto saveExtraAttr(DomainElementDto domainElementDto, List<DomainElementExtraAttrDto> changedAttributes, String profileCode);

    /**
     * The import passes the id of the matching stored element in the second argument, or null when
     * none matched. It then uses the returned DTO in place of the stored one for references and
     * child elements.
     */
    DomainElementDto importCompleteElement(DomainElementDto element, Integer destCollectionId, String profileCode);

    DomainElementDto updateElement(DomainElementDto element, Integer copyToId, String profileCode);

    /**
     * Work that may run long reports through progressListener, here and in
     * copyObjectsToNewVersion.
     */
    void assignRegionVersions(List<Integer> elements, List<RegionVersionDto> regionVersions, ProcessProgressListener progressListener, String profileCode);

    DomainElementDto detachRegionFromProduct(Integer prodId, String profileCode);

    void saveReferences(List<Integer> elementsToReference, Integer collectionId, Integer parentId, String profileCode);

    /**
     * Removes only the reference under parentId; the overload above removes the element itself.
     */
    void remove(DomainReferenceDto referenceToRemove, Integer parentId, String profileCode);

    List<String> findPathsToReloadForReference(Integer elementId);

    boolean isElementInReference(Integer id);

    long countByRegionVersion(int regionVersionId);

    void copyObjectsToNewVersion(RegionVersionDto toCopy, RegionVersionDto target, ProcessProgressListener progressListener, String profileCode);

    /**
     * version is boxed and may be null, unlike elementId.
     */
    int countAllDescendant(int elementId, Integer version, String profileCode);

    /**
     * Takes codes rather than ids and, like importReferences, no profile code.
     */
    void makeDeepCopy(String colCode, DomainReferenceDto ref, String parentCode);

    /**
     * overwrite decides whether existing elements are replaced; there is no profileCode here.
     */
    DomainElementDto importReferences(List<DomainReferenceDto> references, DomainElementDto domContainerDto, boolean overwrite);

    List<DomainElementInfo> findAllElementsWithAttr(int id);

    List<DomainElementInfo> findElementsInOpenSessionWithAttr(int id);

    List<DomainElementInfo> findAllElementsWithColl(Integer id);

    void rebaseElement(WorkSessionRebaseElement element);

    List<DomainElementBasicDto> findRootElementInVersion(RegionVersion regionVersion);

    String getElementCode(Integer id);

    List<DomainElementDto> findElementsByIds(Set<Integer> ids);

    Optional<DomainElementDto> findElementById(int elementId);

    Optional<DomainElementDto> findCurrentlyVisibleElementBy(int collectionId, String profileCode, String searchValue);

    /**
     * Takes the entity rather than a DTO, as findRootElementInVersion takes a RegionVersion
     * entity.
     */
    List<Integer> getChildrenIdsAccordingToObjectState(DomainElement element);

    /**
     * The import passes the profile code here. It refuses to remove definition attributes while
     * this returns true.
     */
    boolean areElementsInOpenSessionFor(@NotNull String id);

    Collection<DomainElementDto> getElementsWithSameCode(@NotNull String elementCode, int collectionId, Integer regionVersion, @NotNull String profileCode);

    /**
     * The import calls this once per level with the parent being imported, and with null for the
     * top level. The stored children it returns are matched against the XML by code and
     * collection, and the rest become candidates for deletion.
     */
    Collection<DomainElementDto> findAllChildren(String profileCode, DomainElementDto it);

    boolean isEmptyDomain(String profileCode);

    boolean isMoreThanOneElementPerCollection(int collectionId, String profileCode);

    /**
     * Removes every element of the given profile.
     */
    void removeAll(String profileCode);
}
