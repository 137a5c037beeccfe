/*
 * Spring Data repository for DomainType, with most queries scoped to a profile code and excluding
 * archived rows. The root flag is changed by removePreviousRoot followed by setRoot, while
 * countRoot and findRoot read it back. Removal is soft: markAsArchive appends a caller-supplied
 * suffix to code and sets archive, and countByCode checks code uniqueness among live types of a
 * profile.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;

public interface DomainTypeDao extends CrudRepository<DomainType, Integer> {

    /**
     * Includes archived types.
     */
    @Query("select dt from DomainType dt where dt.id in (:ids)")
    List<DomainType> findAllById(@Param("ids") List<Integer> ids);

    /**
     * Sorted by code; constructor argument order must match the DTO.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto(dt.id, dt.code, dt.name, dt.typeNature, dt.rootType, dt.createdBy, dt.createdDate, dt.modifiedBy, dt.modifiedDate,dt.description) from DomainType dt where dt.profile.code=:profile and dt.archive=false order by dt.code")
    List<DomainTypeDto> findAllByProfile(@Param("profile") String profile);

    /**
     * Returns null when no live type has the code.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto(dt.id, dt.code, dt.name, dt.typeNature, dt.rootType, dt.createdBy, dt.createdDate, dt.modifiedBy, dt.modifiedDate,dt.description) from DomainType dt where dt.profile.code=:profile and dt.code=:code and dt.archive=false")
    DomainTypeDto findByCodeAndProfile(@Param("code") String code, @Param("profile") String profile);

    /**
     * Clears every root in the profile, archived ones included. It must run before setRoot; the
     * reverse order would clear the new root as well.
     */
    @Modifying
    @Query("update DomainType set rootType=false where profile.code=:profile and rootType=true")
    void removePreviousRoot(@Param("profile") String profile);

    @Modifying
    @Query("update DomainType set rootType=true where id=:id")
    void setRoot(@Param("id") Integer id);

    /**
     * Excluding the type's own id lets an edit keep its current code.
     */
    @Query("select count(*) from DomainType where  id!=:id and profile.code=:profile and code=:code and archive=false")
    long countByCode(@Param("profile") String profile, @Param("code") String code, @Param("id") int id);

    @Query("select count(*) from DomainType where profile.code=:profile and rootType=true  and archive=false")
    long countRoot(@Param("profile") String profile);

    /**
     * Hard delete including archived types. The attribute and collection deleteAllInProfile
     * queries locate types through this profile code, so they must run first or they delete
     * nothing.
     */
    @Modifying
    @Query("delete from DomainType where profile.code=:profile")
    void deleteAllInProfile(@Param("profile") String profile);

    @Query("select dt from DomainType dt where dt.profile.code=:profile and dt.archive=false")
    List<DomainType> findAllEntityByProfile(@Param("profile") String profile);

    /**
     * Returns null when there is no live root; more than one live root makes the single-result
     * call fail.
     */
    @Query("select dt from DomainType dt where dt.profile.code=:profile and dt.rootType=true and dt.archive=false")
    DomainType findRoot(@Param("profile") String profile);

    @Query("select count(*) from DomainType where profile.code=:profile and archive=false")
    long countBy(@Param("profile") String profile);

    /**
     * Archives only the type row; its attributes are archived separately by
     * DomainTypeAttributeDao.markAsArchiveByTypeId.
     */
    @Modifying
    @Query("update DomainType set code = concat(code,:timestamp), archive=true, modifiedDate=:lastUpdate where id=:id")
    void markAsArchive(@Param("id") Integer id, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

    @Modifying
    @Query("update DomainType set profile.code=null where profile.code=:profileCode")
    void clearProfileCode(@Param("profileCode") String profileCode);
}
