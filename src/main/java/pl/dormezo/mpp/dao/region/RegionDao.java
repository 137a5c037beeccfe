/*
 * Spring Data repository for regions within a profile, selected by profile code, that filters out
 * archived regions and projects them into view and cache DTOs.
 */
package pl.dormezo.mpp.dao.region;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionCacheDto;

public interface RegionDao extends CrudRepository<Region, Integer> {

	@Query("from Region where profile.code=:profileCode and archive=false order by code")
	List<Region> findAllRegions(@Param("profileCode") String profileCode);

	@Query("from Region where code=:code and profile.code=:profileCode and archive=false")
	Region findByCode(@Param("code") String code, @Param("profileCode") String profileCode);

	/**
	 * Each row pairs a region with two scalar subqueries: the version number this user picked and
	 * the number of the region's active version. Either is null when no such row exists. Each must
	 * yield at most one row per region, or the query fails.
	 */
	@Query("select new pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto(re.id, re.code, re.description, re.createdDate, " +
			"re.createdBy," +
			"(select ur.regionVersion.number from UserRegionVersion ur where ur.userName=:userLogin and ur.regionVersion.region=re)," +
			"(select rvs.number from RegionVersion rvs where rvs.active=true and rvs.region=re))" +
			"  from Region re where re.profile.code=:profileCode and re.archive=false order by re.code")
	List<RegionMyViewDto> findAllRegionsMyView(@Param("userLogin") String userLogin, @Param("profileCode") String profileCode);

	/**
	 * Same shape as the view query but carries version ids, giving the user's chosen version id
	 * and the active version id per region.
	 */
	@Query("select new pl.dormezo.mpp.mp.api.dto.region.RegionVersionCacheDto(" +
		"(select ur.regionVersion.id from UserRegionVersion ur where ur.userName=:userLogin and ur.regionVersion.region=re)," +
		"(select rvs.id from RegionVersion rvs where rvs.active=true and rvs.region=re))" +
		"  from Region re where re.profile.code=:profileCode and re.archive=false order by re.code")
	List<RegionVersionCacheDto> findAllRegionVersionsId(@Param("userLogin") String userLogin, @Param("profileCode") String profileCode);

	/**
	 * Finds the non-archived region that owns the given version id through an inner join on its
	 * versions.
	 */
	@Query("select r from Region r join r.regionVersions rv where r.archive=false and rv.id=:versionId")
	Region findByVersion(@Param("versionId") Integer versionId);

	/**
	 * Derived delete; the returned count is the number of regions removed for that code and
	 * profile.
	 */
	long deleteByCodeAndProfileCode(String code, String profileCode);

	/**
	 * A bulk update that detaches every region from the profile without loading the entities, so
	 * regions already loaded in the persistence context keep their old value.
	 */
	@Modifying
	@Query("update Region set profile.code=null where profile.code=:profileCode")
	void clearProfileCode(@Param("profileCode") String profileCode);

}
