/*
 * Spring Data repository for region versions. It covers lookups by region, profile and number,
 * active-version queries, and bulk updates for activation, archiving and descriptions. Most reads
 * exclude archived versions. Activation is modelled by the active flag, which resetSystemActive
 * clears for a whole region and setSystemActive sets on one id. Calling them in that order leaves
 * a single active version per region.
 */
package pl.dormezo.mpp.dao.region;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;

@Transactional(readOnly = true)
public interface RegionVersionDao extends CrudRepository<RegionVersion, Integer> {

   /**
    * Fetches the region in the same select so it can be read after the session closes; empty when
    * the id is unknown.
    */
   @Query("from RegionVersion rv join fetch rv.region where rv.id=:id")
   Optional<RegionVersion> findByIdEager(@Param("id") Integer id);

   /**
    * Ordering comes from the caller's Sort rather than the query.
    */
   @Query("from RegionVersion rv " + "where rv.region.id=:regionId and rv.archive=false")
   List<RegionVersion> find(@Param("regionId") Integer regionId, Sort sort);

   @Query("from RegionVersion rv " + "where rv.region.id in (:regionsIds) and rv.archive=false")
   List<RegionVersion> findAllByRegionIds(@Param("regionsIds") Set<Integer> regionsIds);

   /**
    * Unlike most reads here, archived versions are not excluded, and each result carries its
    * region already fetched.
    */
   @Query("from RegionVersion rv " + "join fetch rv.region r " + "where rv.id in (:versionIds)")
   List<RegionVersion> find(@Param("versionIds") List<Integer> versionIds);

   /**
    * Return all active region version without region from regions list given in params
    *
    * @param regions list region to exclude
    */
   @Query("from RegionVersion rv " + "where rv.active=true and "
         + "rv.region not in (:regions) and rv.archive=false and rv.region.profile.code=:profile")
   List<RegionVersion> findActiveAndRegionNotIn(@Param("regions") List<Region> regions, @Param("profile") String profile);

   /**
    * Returns list of currently active region versions.
    */
   @Query("from RegionVersion rv " + "where rv.active=true and rv.archive=false and rv.region.profile.code=:profile")
   List<RegionVersion> findActive(@Param("profile") String profile);

   /**
    * Returns an Optional, so more than one active non-archived version for the region code makes
    * Spring Data throw instead of picking one.
    */
   @Query("from RegionVersion rv "
         + "where rv.active=true and rv.archive=false and rv.region.profile.code=:profile and rv.region.code=:regionCode")
   Optional<RegionVersion> findActive(@Param("profile") String profile, @Param("regionCode") String regionCode);

   @Query("from RegionVersion rv " + "where rv.region.profile.code=:profile and rv.archive=false")
   List<RegionVersion> findByRegionProfileCodeAndArchiveFalse(@Param("profile") String profile);

   @Query("from RegionVersion rv " + "where rv.id <> :versionId and rv.region.id=:regionId and rv.archive=false")
   List<RegionVersion> findByRegionIdWithoutOne(@Param("regionId") Integer regionId, @Param("versionId") Integer versionId);

   /**
    * The constructor arguments must stay in the order of UserRegionVersionsResult's constructor.
    * The subquery gives the user's selected number for the same region, or null if the user has
    * none. One row is returned per non-archived version, so a region repeats once for each
    * version.
    */
   @Query("SELECT NEW pl.dormezo.mpp.dao.region.UserRegionVersionsResult(r.code, "
         + "(SELECT ur.regionVersion.number FROM UserRegionVersion ur WHERE ur.userName=:userLogin "
         + "AND ur.regionVersion.region = r), "
         + "rv.active, rv.description, "
         + "rv.number)"
         + "FROM RegionVersion rv JOIN rv.region r "
         + "WHERE r.profile.code=:profileCode AND r.archive=false AND rv.archive=false "
         + "ORDER BY r.code")
   List<UserRegionVersionsResult> findUserVersions(@Param("userLogin") String userLogin,
                                                   @Param("profileCode") String profileCode);

   /**
    * Newest first by id, leaving out versions whose edition is disabled.
    */
   @Query("from RegionVersion rv " + "where rv.region.id=:regionId and rv.archive=false and rv.editionDisable=false order by rv"
         + ".id desc")
   List<RegionVersion> findByRegionIdWithoutDisabled(@Param("regionId") Integer regionId);

   /**
    * Counts live versions of the region with that number, so 0 means the number is free among
    * non-archived versions.
    */
   @Query("select count(rv) from RegionVersion rv " + "where rv.region.id=:regionId and rv.number=:number and rv.archive=false")
   long countNotArchived(@Param("regionId") Integer regionId, @Param("number") String number);

   @Query("from RegionVersion rv " + "where rv.region.id=:regionId and rv.archive=false")
   List<RegionVersion> findAllByRegionId(@Param("regionId") Integer regionId);

   @Query("select rv from RegionVersion rv join fetch rv.region " + "where rv.region.profile.code=:profile and "
         + "rv.region.code=:regionCode and rv.number=:number and rv.archive=false")
   RegionVersion findBy(@Param("profile") String profile, @Param("regionCode") String regionCode, @Param("number") String number);

   /**
    * A bulk update that also stamps lastUpdate. It does not clear other active versions, so
    * callers run resetSystemActive for the region first.
    */
   @Modifying
   @Transactional
   @Query("update RegionVersion set active = true, lastUpdate = CURRENT_TIMESTAMP " + "where id=:id")
   void setSystemActive(@Param("id") Integer versionId);

   /**
    * Clears the active flag on every active version of the region, archived or not.
    */
   @Modifying
   @Transactional
   @Query("update RegionVersion rv set rv.active = false " + "where rv.active=true and rv.region.id=:regionId")
   void resetSystemActive(@Param("regionId") Integer id);

   /**
    * Returns null when the region has no active version; more than one active version makes the
    * single-result lookup fail.
    */
   @Query("select rv.id from RegionVersion rv " + "where rv.region.id=:regionId and rv.active=true")
   Integer findActiveForRegion(@Param("regionId") Integer regionId);

   @Modifying
   @Transactional
   @Query("update RegionVersion set description=:description where id=:id")
   void updateDescription(@Param("id") Integer id, @Param("description") String description);

   /**
    * Archives every version of the region in one statement, including the active one.
    */
   @Modifying
   @Transactional
   @Query("update RegionVersion rv set rv.archive = true " + "where rv.region.id=:regionId")
   void setArchive(@Param("regionId") Integer id);

   /**
    * The active, non-archived version of a region code within a profile, or null if there is none.
    */
   @Query("select rv from RegionVersion rv " + "where rv.region.profile.code=:profile and "
         + "rv.region.code=:regionCode and rv.active=true and rv.archive=false")
   RegionVersion findBy(@Param("profile") String profile, @Param("regionCode") String regionCode);

   @Query("select rv from RegionVersion rv " + "where rv.region.id=:regionId and rv.archive=false and rv.number=:versionNumber")
   RegionVersion findBy(@Param("regionId") int regionId, @Param("versionNumber") String versionNumber);

   /**
    * Distinct ids of regions that have at least one live version referenced by a schedule entry.
    */
   @Query("select distinct rv.region.id from RegionVersion rv where rv.archive=false and rv.id in (select regionVersion.id " + "from " +
         "RegionVersionSchedule)")
   List<Integer> findIdsOfRegionsWithSchedule();

   @Query("select rv.region.id from RegionVersion rv where rv.archive=false and rv.id = :id")
   Integer findRegionId(@Param("id") Integer regionVersionId);

   /**
    * Builds labels as region code, a slash and the number, such as code R1 with number 3 giving
    * "R1/3". Only versions with edition disabled that a work session touches are included.
    */
   @Query("select distinct concat(rv.region.code,'/',rv.number) from WorkSessionElement we, RegionVersion rv " +
         "where we.workSession.id=:workSessionId and rv=we.regionVersion and " +
         "rv.editionDisable=true")
   List<String> findWithEditionDisabled(@Param("workSessionId") int workSessionId);

}
