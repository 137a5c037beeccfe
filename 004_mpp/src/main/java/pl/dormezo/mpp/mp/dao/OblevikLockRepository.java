/*
 * Spring Data repository for OblevikLock rows; findByType reads the row of the given type under a
 * pessimistic write lock, held until the caller's transaction ends.
 */
package pl.dormezo.mpp.mp.dao;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

import pl.dormezo.mpp.domain.snapshot.lock.OblevikLock;
import pl.dormezo.mpp.domain.snapshot.lock.OblevikLockType;

@Repository
public interface OblevikLockRepository extends JpaRepository<OblevikLock, Integer> {

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    OblevikLock findByType(OblevikLockType type);

}
