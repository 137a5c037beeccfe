package pl.dormezo.mpp.dao.domain;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;

@SuppressWarnings("java:S1192")
public interface DomainElementDaoCustom {


    /**
     * Searches elements attached directly to the given parent, filtered by the work session
     * and, if provided, by the region versions.
     */
    List<DomainElementBasicDto> findChildrenOf(int parentId, Integer workSessionId, Collection<RegionVersion> regionVersions);

    /**
     * Writes pending changes of the persistence context to the database.
     */
    void flush();

    /**
     * Counts how many elements have a code starting with the proposed code,
     * regarding to possible active session with outdated data.
     */
    long howManyClones(int collectionId, Integer parentId, String newCode, Integer sessionId, String profileCode);

    /**
     * Matches on the region, not a specific version; elements without a region version never
     * match.
     */
    List<DomainElement> findAllByCodeAndRegion(String code, Region region, Integer collectionId, String profile, Integer sessionId);

    List<DomainElement> findAllInProfile(String profileCode, Integer workSessionId, Collection<RegionVersion> activeRegionVersions);

    /**
     * Despite the name, returns true when some parent holds more than one visible element of the
     * collection.
     */
    boolean countElementsInCollections(int collectionId, String profileCode, Integer workSessionId);

    List<DomainElement> findChildrenEntityOf(String profile, Integer itemsParentId, Integer sessionId, Collection<RegionVersion> activeRegionVersions);

    /**
     * Counts non-archived elements of the region version that are visible in the session.
     */
    long countBy(int regionVersionId, int sessionId);

    List<Integer> findDomainElementIdsForRegionVersionAndSession(Integer regionVersionId, Integer workSessionId);

    /**
     * Map keys are region codes; values are the version numbers to exclude for that region.
     */
    List<DomainElement> findAllElementsWithCollWithoutUnassigned(Integer collectionId, Map<String, Integer> regionAndExcludedVersion, int workSessionId);

    List<DomainElement> findAllElementsWithCollWithoutUnassigned(Integer collectionId, Integer parentId, Map<String, Integer> regionAndExcludedVersion, int workSessionId);
}
