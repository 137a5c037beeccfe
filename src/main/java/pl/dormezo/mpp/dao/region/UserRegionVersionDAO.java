/*
 * Spring Data repository for the per-user region version selections: which version of a region a
 * login works on. It reads and counts those selections, deletes them by user, version or active
 * version, and touches lastUpdate on the versions they point to. No transaction is declared here,
 * so each @Modifying method needs one from its caller.
 */
package pl.dormezo.mpp.dao.region;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.domain.region.UserRegionVersion;

public interface UserRegionVersionDAO extends CrudRepository<UserRegionVersion, Integer> {

	/**
	 * A list, because nothing here stops a user from holding several selections for one region.
	 */
	@Query("from UserRegionVersion uv  where uv.userName=:login and uv.regionVersion.region.id = :regionId")
	List<UserRegionVersion> findByUser(@Param("login") String login, @Param("regionId") int regionId);

	@Query("select uv.regionVersion from UserRegionVersion uv  " +
			"where uv.userName=:login and uv.regionVersion.archive=false and uv.regionVersion.region.archive=false and " +
			"uv.regionVersion.region.profile.code=:profile")
	List<RegionVersion> findRegionVersionByUser(@Param("login") String login,@Param("profile") String profile);

	/**
	 * Counts how many users point at the version; 0 means no user selection references it.
	 */
	@Query("select count(*) from UserRegionVersion uv  where uv.regionVersion.id = :regionVersionId")
	long countByRegionVersion(@Param("regionVersionId") int regionVersionId);

	@Modifying
	@Query("delete from UserRegionVersion where userName=:login")
	void deleteByCurrentUser(@Param("login") String login);

	/**
	 * Counts the user's selections that are not the active version, limited to live versions and
	 * regions of the profile.
	 */
	@Query("select count(*) from UserRegionVersion uv join uv.regionVersion rv " +
			"join rv.region r " +
			"where uv.userName=:login and rv.active=false and rv.archive=false and r.archive=false and r.profile.code=:profile")
	long countByUserAndProfile(@Param("login") String login,@Param("profile") String profile);

	/**
	 * Single-result form; throws if the user holds more than one live selection for the region
	 * code, and returns null if none.
	 */
	@Query("select uv.regionVersion from UserRegionVersion uv " +
			"where uv.userName=:login and uv.regionVersion.archive=false and uv.regionVersion.region.archive=false and " +
			"uv.regionVersion.region.profile.code=:profile and uv.regionVersion.region.code=:regionCode")
	RegionVersion findRegionVersionByUser(@Param("login") String login,@Param("profile") String profile,@Param("regionCode")
        String regionCode);

	/**
	 * Removes every user's selection that points at the region's currently active version. Run it
	 * before resetSystemActive, since the subquery keys on active=true.
	 */
	@Modifying
	@Query("delete from UserRegionVersion where regionVersion.id in " +
			"(select id from RegionVersion where active=true and region.id=:regionId)")
	void deleteActiveSystem(@Param("regionId") int regionId);

	/**
	 * Counts only this user's selections of the version, so the result is 0 or more per user.
	 */
	@Query("select count(*) from UserRegionVersion uv  where uv.regionVersion.id = :regionVersionId and uv.userName=:user")
	int countByRegionVersion(@Param("regionVersionId") Integer regionVersionId, @Param("user") String user);

	/**
	 * Touches lastUpdate on every version the login currently selects, which only works while
	 * those selections still exist.
	 */
	@Modifying
	@Query("update RegionVersion set lastUpdate=CURRENT_TIMESTAMP where id in " +
			"(select regionVersion.id from UserRegionVersion where userName=:login)")
	void updateLastUpdate(@Param("login") String login);

	/**
	 * Stamps the given version only if at least one user selection references it; otherwise no row
	 * is updated.
	 */
	@Modifying
	@Query("update RegionVersion set lastUpdate=CURRENT_TIMESTAMP where id in " +
			"(select regionVersion.id from UserRegionVersion where regionVersion.id=:regionVersionId)")
	void updateLastUpdateInfo(@Param("regionVersionId") Integer regionVersionId);

	@Modifying
	@Query("delete from UserRegionVersion where regionVersion.id=:regionVersionId")
	void deleteByRegionVersion(@Param("regionVersionId") Integer regionVersionId);
}
