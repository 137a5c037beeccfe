/*
 * Spring Data repository for region version schedules, ordered by their validFrom dates. It also
 * returns the earliest and latest validFrom boundaries as aggregates.
 */
package pl.dormezo.mpp.dao.region;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.region.RegionVersionSchedule;

public interface RegionVersionScheduleDao extends CrudRepository<RegionVersionSchedule, Integer> {

	/**
	 * Fetches each schedule's version eagerly and lists the latest validFrom first. Archived
	 * versions are not filtered out.
	 */
	@Query("select rvs from RegionVersionSchedule rvs " +
        "join fetch rvs.regionVersion rv where rv.region.id=:regionId " +
        "order by rvs.validFrom desc")
	List<RegionVersionSchedule> getScheduleByRegion(@Param("regionId") int regionId);

	@Query("select rvs from RegionVersionSchedule  rvs join fetch rvs.regionVersion rv " +
        "where rv.region.id in (:regionsIds) " +
        "order by rvs.validFrom desc")
	List<RegionVersionSchedule> getSchedulesByRegions(@Param("regionsIds") Set<Integer> regionsIds);

	/**
	 * Returns null when the version has no schedule entries, because min over no rows is null.
	 */
	@Query("select min(validFrom) from RegionVersionSchedule where regionVersion.id=:versionId")
	Date findMinValidDateFor(@Param("versionId") Integer versionId);

    /**
     * Latest start date among the schedules of non-archived versions of the region code in the
     * profile; null when there are none.
     */
    @Query("select max(rvs.validFrom) from RegionVersionSchedule rvs join rvs.regionVersion rv " +
        " join rv.region r " +
        "where rv.region.profile.code=:profile " +
        " and rv.region.code=:regionCode " +
        " and rv.archive=false")
    Date findMaxValidFrom(@Param("profile") String profile,
                          @Param("regionCode") String regionCode);
}
