/*
 * Spring Data repository for DomainProfile that reports each profile with a usage count and, in
 * findAllWithDetails, its tag configuration. The count adds three subqueries: non-archived head
 * elements, non-archived domain types and non-archived regions.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;

public interface DomainProfileDao extends CrudRepository<DomainProfile, String> {


    /**
     * The count for a profile with 3 head elements, 2 types and 1 region is 3 + 2 + 1 = 6.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto( dp.code, dp.description, " +
            "(select count(de) from DomainElement de where de.profile = dp and de.archive=false and de.head=true)+" +
            " (select count(dt) from DomainType dt where dt.profile = dp and dt.archive=false )+" +
            " (select count(r) from Region r where r.profile = dp and r.archive=false )" +
            " ) from DomainProfile dp order by dp.code")
    List<DomainProfileDto> findAllOrderByCode();

    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto( dp.code, dp.description, " +
            "(select count(de) from DomainElement de where de.profile = dp and de.archive=false and de.head=true)+" +
            " (select count(dt) from DomainType dt where dt.profile = dp and dt.archive=false )+" +
            " (select count(r) from Region r where r.profile = dp and r.archive=false ) ) " +
            "from DomainProfile dp where dp.code=:paramCode")
    Optional<DomainProfileDto> findOneByCode(@Param("paramCode") String profileCode);

    /**
     * The inner fetch join means a profile without a configuration gives an empty Optional.
     */
    @Query("select dp from DomainProfile dp join fetch dp.profileConfiguration where dp.code=:code")
    Optional<DomainProfile> findByCodeWithDetails(@Param("code") String profileCode);

    /**
     * The inner join plus dp.code = pc.code leaves out profiles whose configuration is missing or
     * carries a different code.
     */
    @Query("""
            select new pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto(
            	dp.code,
            	dp.description,
            	(select count(de) from DomainElement de where de.profile = dp and de.archive=false and de.head=true)
            	+ (select count(dt) from DomainType dt where dt.profile = dp and dt.archive=false)
            	+ (select count(r) from Region r where r.profile = dp and r.archive=false),
            	pc.defaultTag,
            	pc.addTagAutomaticallyToNewParameters,
            	pc.addTagAutomaticallyToNewFunctions,
            	pc.addTagAutomaticallyToNewFlows,
            	pc.shouldFilterParameters as useTagToFilterParameters,
            	pc.shouldFilterFunctions as useTagToFilterFunctions,
            	pc.shouldFilterFlows as useTagToFilterFlows
            )
            from DomainProfile dp
            join dp.profileConfiguration pc
            where dp.code = pc.code
            order by dp.code
            """)
    List<DomainProfileDto> findAllWithDetails();
}
