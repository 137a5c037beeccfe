/*
 * Spring Data repository for parameter entries. CrudRepository supplies basic persistence,
 * ParameterEntryCustom adds the hand-written operations, and the remaining methods are queries
 * derived from their names or written in JPQL.
 */
package pl.dormezo.mpp.mp.dao.parameter.entry;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.ParameterEntry;

public interface ParameterEntryRepository extends CrudRepository<ParameterEntry, Integer>, ParameterEntryCustom {

    @Modifying
    @Query("delete from ParameterEntry pe where pe.parameter = :parameter")
    void truncate(@Param("parameter") Parameter parameter);

    List<ParameterEntry> findByParameterId(int parameterId);

    List<ParameterEntry> findByParameterId(int parameterId, Pageable pageable);

    Set<ParameterEntryView> findByParameterIdIn(List<Integer> ids);
}
