/*
 * Spring Data repository for DomainTypeCollection, a link from an owning type (type) to a member
 * type (collectionType) carrying multiple, visible and order settings. The DTO queries require the
 * link, its owner and its member type all to be live. Removal is soft, appending a caller-supplied
 * suffix to code and setting archive, and countBy checks code uniqueness among live links of one
 * owner.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;

public interface DomainTypeCollectionDao extends CrudRepository<DomainTypeCollection, Integer> {

    /**
     * Returns null when no match or when either joined type is archived.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto(dtc.id, dtc.code, dtc.name, dtc.multiple, dtc.visible, dtc.collOrder, dtc.createdDate, dtc.createdBy, dtc.modifiedDate, dtc.modifiedBy, dt2.code, dt2.name, dt2.typeNature, dt.id, dt2.id) from DomainTypeCollection dtc join dtc.collectionType dt2 join dtc.type dt where dtc.type.id=:typeId and dtc.archive=false and dtc.code=:code and dt2.archive=false and dt.archive=false")
    DomainTypeCollectionDto findByCodeAndTypeId(@Param("code") String code, @Param("typeId") int typeId);

    /**
     * The DTO combines link fields with the member type's code, name and nature plus both type
     * ids; argument order must match its constructor.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto(dtc.id, dtc.code, dtc.name, dtc.multiple, dtc.visible, dtc.collOrder, dtc.createdDate, dtc.createdBy, dtc.modifiedDate, dtc.modifiedBy, dt2.code, dt2.name, dt2.typeNature, dt.id, dt2.id) from DomainTypeCollection dtc join dtc.collectionType dt2 join dtc.type dt where dtc.type.id=:typeId and dtc.archive=false and dt2.archive=false and dt.archive=false order by dtc.collOrder")
    List<DomainTypeCollectionDto> findAllByTypeId(@Param("typeId") int typeId);

    /**
     * Counts other live links of the owner with this code; passing the link's own id excludes it
     * while editing.
     */
    @Query("select count(*) from DomainTypeCollection dtc where dtc.type.id = :typeId and dtc.code = :code and dtc.archive=false and dtc.id != :id")
    long countBy(@Param("typeId") int typeId, @Param("code") String code, @Param("id") int id);

    /**
     * Counts live links that use the type as their member type.
     */
    @Query("select count(*) from DomainTypeCollection dtc where dtc.collectionType.id=:typeId and dtc.archive=false")
    long countByCollectionType(@Param("typeId") Integer typeId);

    /**
     * The subquery finds the element's collection; the result is null when the element does not
     * exist, has no collection or its collection is archived.
     */
    @Query("select dtc.collectionType.id from DomainTypeCollection dtc where dtc.id = (select de.collection.id from DomainElement de where de.id = :elementId) and dtc.archive=false")
    Integer findCollectionTypeIdBy(@Param("elementId") Integer elementId);

    /**
     * Code breaks ties between equal collOrder values.
     */
    @Query(" select dtc from DomainTypeCollection dtc where dtc.type.profile.code = :profile and dtc.archive=false order by dtc.collOrder, dtc.code")
    List<DomainTypeCollection> findCollectionInProfile(@Param("profile") String profile);

    @Query("select dtc from DomainTypeCollection dtc where dtc.type=:domainType and dtc.archive=false")
    List<DomainTypeCollection> findAllByTypeAndArchiveFalse(@Param("domainType") DomainType domainType);

    /**
     * Matches on member type, not on owning type.
     */
    @Query("select dtc from DomainTypeCollection dtc where dtc.collectionType in (:domainTypes) and dtc.archive=false")
    List<DomainTypeCollection> findAllByCollectionTypeInAndArchiveFalse(@Param("domainTypes") List<DomainType> domainTypes);

    /**
     * Hard delete including archived links; it finds owners through their profile code, so it
     * deletes nothing once those types are gone.
     */
    @Modifying
    @Query("delete from DomainTypeCollection where type in (from DomainType where profile.code=:profile)")
    void deleteAllInProfile(@Param("profile") String profile);

    /**
     * Lists live links owned by the profile's live root type; the DTO receives dtc.code twice,
     * followed by the root type's code.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto(dtc.id, dtc.code, dtc.name, dtc.visible, dtc.multiple, dtc.code, dt.code) from DomainTypeCollection dtc join dtc.type dt where dt.profile.code = :profile and dtc.archive=false and dt.archive=false and dt.rootType = true order by dtc.collOrder")
    List<DomainTreeElementDto> findCollectionOfRootType(@Param("profile") String profile);

    /**
     * Example: code "items" with suffix "#A" becomes "items#A".
     */
    @Modifying
    @Query("update DomainTypeCollection set code = concat(code, :timestamp), archive=true, modifiedDate=:lastUpdate where id=:id")
    void markAsArchive(@Param("id") Integer id, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

    /**
     * Has no archive filter, so an already archived id gets the suffix again.
     */
    @Modifying
    @Query("update DomainTypeCollection set code = concat(code, :timestamp), archive=true, modifiedDate=:lastUpdate where id in (:ids)")
    void markAllAsArchive(@Param("ids") List<Integer> ids, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

    /**
     * Counts live links owned by the type, not links that use it as member type.
     */
    @Query("select count(*) from DomainTypeCollection dtc where dtc.type.id=:typeId and dtc.archive=false")
    int countActiveSubTypes(@Param("typeId") Integer typeId);
}
