/*
 * Spring Data JPA repository for OblevikLock entities with Integer ids, adding derived lookups by
 * lock type and username, and of all locks of one type.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import pl.dormezo.mpp.domain.snapshot.lock.OblevikLock;
import pl.dormezo.mpp.domain.snapshot.lock.OblevikLockType;

@Repository
public interface OblevikLockRepository extends JpaRepository<OblevikLock, Integer> {

    OblevikLock findByTypeAndUsername(OblevikLockType type, String username);

    List<OblevikLock> findAllByType(OblevikLockType type);
}
