/*
 * CRUD over work-session locks, plus a derived delete that returns how many locks of one session
 * it removed.
 */
package pl.dormezo.mpp.mp.dao;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionLock;

@Repository
public interface WorkSessionLockRepository extends JpaRepository<WorkSessionLock, Integer> {

    int deleteByWorkSessionId(Integer workSessionId);
}
