/*
 * Spring Data repository for the actions a work session defers, with a finder derived from the
 * session id and a bulk delete query.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionAction;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;

/**
 * Actions a work session defers until it is published.
 */
public interface WorkSessionActionDao extends CrudRepository<WorkSessionAction, Integer> {

    List<WorkSessionAction> findByWorkSessionId(int workSessionId);

    /**
     * A bulk JPQL delete needs a running transaction and skips the persistence context; it removes
     * only this session's actions for the given object id.
     */
    @Modifying
    @Query("delete from WorkSessionAction a where a.objectId = :objectId and a.workSession = :workSession")
    void deleteByObjectId(@Param("objectId") Integer objectId, @Param("workSession") WorkSessionJPA workSession);
}
