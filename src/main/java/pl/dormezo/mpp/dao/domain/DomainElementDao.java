/*
 * Spring Data repository for DomainElement that combines annotated JPQL queries with the
 * hand-written ones of DomainElementDaoCustom, which Spring Data binds to DomainElementDaoImpl by
 * its name suffix. Most queries keep a single visibility rule: a head element counts when it is
 * not archived, and a non-head element counts only inside a work session, either a given one or
 * any open one. The @Modifying updates run as bulk statements, so entities already loaded in the
 * persistence context are not refreshed.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;

public interface DomainElementDao extends CrudRepository<DomainElement, Integer>, DomainElementDaoCustom {


    /**
     * Despite the name, returns a count: 0 means the profile has no non-archived head elements.
     */
    @Query("select count(de) from DomainElement de where de.profile.code=:profile and de.archive=false and de.head=true")
    long isEmpty(@Param("profile") String profileCode);

    /**
     * Both joins are inner fetch joins, so an element without a collection or collection type
     * yields no row and the method returns null.
     */
    @Query("select de from DomainElement de " +
            " join fetch de.collection dec join fetch dec.collectionType where de.id=:elementId")
    DomainElement findComplete(@Param("elementId") Integer elementId);

    @Query("select de from DomainElement de " +
            " join fetch de.collection dec where de.id=:elementId")
    DomainElement findOneWithCollectionData(@Param("elementId") Integer elementId);

    /**
     * The = comparison expects the subquery to yield at most one open session for the user. The
     * element is found only when it belongs to that session.
     */
    @Query("select de from DomainElement de " +
            " join fetch de.collection dec where de.id=:elementId and de.workSessionId = " +
            "(select id from WorkSession where status ='OPEN' and userName=:userName)")
    Optional<DomainElement> findOneWithCollectionDataForMatchedUser(@Param("elementId") int elementId, @Param("userName") String userName);

    /**
     * Non-head rows of any open session are included regardless of their archive flag, and a head
     * element may appear next to its session copies.
     */
    @Query("select de from DomainElement de where de.collection.id=:collectionId " +
            " and ((de.head=true and de.archive=false) or (de.head=false and de.workSessionId in (select id from WorkSession where status ='OPEN')))")
    List<DomainElement> findAllElementsWithColl(@Param("collectionId") Integer collectionId);

    /**
     * Unlike the per-session filter in DomainElementDaoImpl, a head element is returned together
     * with its copy in this session rather than being replaced by it.
     */
    @Query("select de from DomainElement de where de.collection.id=:collectionId " +
            " and ((de.head=true and de.archive=false) or (de.workSessionId =:workingSessionId and de.head=false and de.archive=false))")
    List<DomainElement> findAllHeadOrWorkSessionElementsWithColl(@Param("collectionId") int collectionId, @Param("workingSessionId") int workingSessionId);

    /**
     * Repoints the element's copy source; a null headId clears the link.
     */
    @Modifying
    @Query("update DomainElement set copyFromId=:newId where id=:id")
    void rebaseElement(@Param("id") int domainId, @Param("newId") Integer headId);

    /**
     * An element counts as a root when it has no parent, or when its parent has no region version.
     * The left join keeps parentless elements.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto( de.id, de.code, de.name, de.description, de.head, de.regionVersion.id, de.regionVersion.region.code) from DomainElement de left join de.parent pa where de.regionVersion.id = :verId and de.head=true and de.archive=false and (pa is null or pa.regionVersion is null)")
    List<DomainElementBasicDto> findRootElementInVersion(@Param("verId") Integer verId);

    /**
     * Revives an archived element and links it to baseId as its copy source in one bulk update.
     */
    @Modifying
    @Query("update DomainElement set archive=false, copyFromId=:baseId where id=:id")
    void resetDelete(@Param("id") int id, @Param("baseId") int baseId);

    @Query("select de from DomainElement de where de.parent.id=:parentId " +
            " and ((de.head=true and de.archive=false) or (de.workSessionId =:workSessionId and de.head=false and de.archive=false))")
    List<DomainElement> findAllChildElements(@Param("parentId") Integer parentId,@Param("workSessionId") int workSessionId);

    /**
     * Keeps elements of the given region whose version number differs from version. Elements with
     * no region version are left out.
     */
    @Query("select de from DomainElement de where de.collection.id=:collectionId and de.regionVersion is not null " +
            " and ((de.head=true and de.archive=false) or (de.workSessionId =:workSessionId and de.head=false and de.archive=false)) and de.regionVersion.region.code =:regionCode " +
            " and de.regionVersion.number <>:version")
    List<DomainElement> findAllElementsWithCollWithoutUnassigned(@Param("collectionId") Integer collectionId,@Param("regionCode") String regionCode,@Param("version") String version,@Param("workSessionId") int workSessionId);

    /**
     * Counts elements of the profile in any user's open session.
     */
    @Query("select count(de) from DomainElement de where de.profile.code = :profileCode " +
            " and de.workSessionId in (select id from WorkSession where status ='OPEN')")
    long countElementsInOpenSessionForProfile(@Param("profileCode") String profile);

    /**
     * Overload for elements under a parent; the next one covers top-level elements (parent is
     * null) with the same code.
     */
    @Query("select de from DomainElement de where de.code = :elementCode and de.collection.id = :collectionId and" +
            " (de.parent is not null and de.parent.id = :parentId) and ((de.head=true and de.archive=false) or (de.workSessionId =:workSessionId and de.head=false and de.archive=false))" +
            " and de.profile.code = :profileCode")
    List<DomainElement> getElementsWithSameCode(@Param("elementCode") String elementCode, @Param("collectionId") int collectionId, @Param("parentId") Integer parentId,@Param("workSessionId") int workSessionId,@Param("profileCode") String profileCode);

    @Query("select de from DomainElement de where de.code = :elementCode and de.collection.id = :collectionId and" +
            " (de.parent is null) and ((de.head=true and de.archive=false) or (de.workSessionId =:workSessionId and de.head=false and de.archive=false))" +
            " and de.profile.code = :profileCode")
    List<DomainElement> getElementsWithSameCode(@Param("elementCode") String elementCode, @Param("collectionId") int collectionId,@Param("workSessionId") int workSessionId,@Param("profileCode") String profileCode);

    @Query("select de from DomainElement de join fetch de.collection dc where dc in (:domainTypeCollections) and de.archive=false and de.head=true")
    List<DomainElement> findAllByActiveTypeCollections(@Param("domainTypeCollections")List<DomainTypeCollection> activeTypesCollection);

    @Query("select de from DomainElement de join fetch de.collection dc join fetch dc.collectionType dt where dt in (:domainTypes) and de.archive=false and de.head=true")
    List<DomainElement> findAllByActiveDomainTypes(@Param("domainTypes")List<DomainType> activeTypes);

    /**
     * Returns both a head element and its copy in the session when both exist and are not
     * archived.
     */
    @Query("select de from DomainElement de join fetch de.collection dc join fetch dc.collectionType dt where dt in (:domainTypes) and de.archive=false and (de.head=true or de.workSessionId =:workSessionId)")
    List<DomainElement> findAllByDomainElementsForGivenTypesAndSessionId(@Param("domainTypes") List<DomainType> domainTypes, @Param("workSessionId") int workSessionId);

    /**
     * No head or archive filter: every row assigned to the region version is returned.
     */
    @Query("select de from DomainElement de where de.regionVersion.id = :regionVersion")
    List<DomainElement> findAllByRegionVersion(@Param("regionVersion")Integer regionVersionId);

    @Query("select count(de) from DomainElement de where de.archive=false and de.head=true and de.regionVersion is not null and de.collection.id=:id")
    long getNumberOfAssignedToRegionElementsByCollectionId(@Param("id") int collectionId);

    /**
     * Bulk update that detaches every element from the profile before the profile itself is
     * removed or changed.
     */
    @Modifying
    @Query("update DomainElement set profile.code=null where profile.code=:profileCode")
    void clearProfileCode(@Param("profileCode")String profileCode);
}
