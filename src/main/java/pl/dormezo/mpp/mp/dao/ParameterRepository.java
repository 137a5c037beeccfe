/*
 * Spring Data repository over Parameter rows. Most queries keep only current rows (head=true,
 * archive=false), and the existence checks look only at masters (slave=false). Those checks return
 * 'true' or 'false' from a JPQL case expression, which the method returns as a boolean. Where a
 * region version is passed, a regionless row matches as well as one tied to that version. The
 * session-aware variants also accept a non-head row whose workSessionId equals the given session.
 */
package pl.dormezo.mpp.mp.dao;

import javax.validation.constraints.NotNull;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.region.RegionVersion;

public interface ParameterRepository extends CrudRepository<Parameter, Integer> {


    /**
     * Counts only current rows, so archived rows and non-head rows are left out.
     */
    @Query("select count(p) from Parameter p where p.head=true and p.archive=false")
    long getCount();

    @Query("select p.lastUpdate from Parameter p where p.id = :pid")
    Date getLastUpdate(@Param("pid") int pid);

    /**
     * A regionless master also satisfies the check, so this is true for a name with a global
     * master even when no master exists for the given region version.
     */
    @Query("select case when count (p) > 0 then 'true' else 'false' end from Parameter p where p.name =:name "
            + "and p.archive=false and p.slave=false and (p.regionVersion is null or p.regionVersion =:regionVersion) and p.head=true")
    boolean isHeadMasterPresent(@Param("name") String name, @Param("regionVersion") RegionVersion regionVersion);

    /**
     * Only regionless masters count here; a master tied to any region version is ignored.
     */
    @Query("select case when count(p) > 0 then 'true' else 'false' end from Parameter p where p.name =:name "
            + "and p.archive=false and p.slave=false and p.regionVersion is null and p.head=true")
    boolean isHeadMasterPresent(@Param("name") String name);


    /**
     * A master that is not head yet still counts when it belongs to the caller's session; for
     * example, a row with head=false and workSessionId 7 is found when 7 is passed.
     */
    @Query("select case when count (p) > 0 then 'true' else 'false' end from Parameter p where p.name =:name "
            + "and p.archive=false and p.slave=false and (p.regionVersion is null or p.regionVersion =:regionVersion) "
            + "and (p.head=true or p.workSessionId =:workSessionId)")
    boolean isMasterPresentConsiderSession(@Param("name") String name,
                                           @Param("regionVersion") RegionVersion regionVersion,
                                           @Param("workSessionId") int workSessionId);

    @Query("select case when count(p) > 0 then 'true' else 'false' end from Parameter p where p.name =:name "
            + "and p.archive=false and p.slave=false and p.regionVersion is null and (p.head=true "
            + "or p.workSessionId =:workSessionId)")
    boolean isMasterPresentConsiderSession(@Param("name") String name, @Param("workSessionId") int workSessionId);


    /**
     * Derived query on three equality conditions. It returns null when nothing matches, and the
     * head flag is a parameter rather than fixed to true.
     */
    Parameter findByNameAndRegionVersionAndHead(String name, RegionVersion regionVersion, boolean head);


    /**
     * Single-value query over regionless head rows, returning null when none exists.
     */
    @Query("select p.id from Parameter p where p.name= :name and p.regionVersion is null "
            + "and p.head=true and p.archive=false")
    Integer findIdByName(@Param("name") String name);


    /**
     * Single-value query that ignores region, so a name with head rows in several region versions
     * yields more than one id. An empty Optional means no match.
     */
    @Query("select p.id from Parameter p where p.name= :name and p.head=true and p.archive=false")
    Optional<Integer> findIdByNameIgnoreRegion(@Param("name") String name);


    /**
     * Rows are read through the ParameterView projection, and dictionaries still being edited in
     * the given session are included.
     */
    @Query("select p from Parameter p where p.dictionary=true and p.archive=false and (p.head=true or p.workSessionId=:workSessionId)")
    List<ParameterView> findAllHeadOrInSessionDictionariesNames(@Param("workSessionId") int workSessionId);


    /**
     * Exact name match with both sides lowered and no wildcards, narrowed to head rows of one
     * region, identified by region code and version number as a string.
     */
    @Query("select p from Parameter p left join fetch RegionVersion rv "
            + "ON p.regionVersion.id = rv.id  where lower(p.name) = lower(:name) and p.head = true and p.regionVersion.region.code = :regionCode and p.regionVersion.number = :regionVersion")
    Optional<Parameter> findByNameLikeIgnoreCaseWithRegion(@NotNull @Param("name") String elementCode, @Param("regionCode") String regionCode, @Param("regionVersion") String regionVersion);


    /**
     * Same exact case-insensitive name match on head rows, across all region versions, so several
     * rows may come back.
     */
    @Query("select p from Parameter p where lower(p.name) = lower(:name) and p.head = true")
    List<Parameter> findByNameLikeIgnoreCase(@NotNull @Param("name") String elementCode);

}
