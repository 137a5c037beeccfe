/*
 * Guards snapshot imports with a database row of type IMPORT_SNAPSHOT whose active flag marks an
 * import in progress. Each public method runs in its own new transaction and reads the row under a
 * pessimistic write lock. Concurrent acquire calls therefore wait on the row, and the later one
 * finds it active and throws ImportSnapshotLockedException. Callers pair acquire with release, and
 * a row of that type must already exist.
 */
package pl.dormezo.mpp.snapshot.lock;

import java.time.LocalDateTime;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.snapshot.lock.OblevikLock;
import pl.dormezo.mpp.domain.snapshot.lock.OblevikLockType;
import pl.dormezo.mpp.mp.dao.OblevikLockRepository;

@Service
@Transactional(propagation = Propagation.REQUIRES_NEW)
public class ImportSnapshotLockService {
    private static final Logger log = LoggerFactory.getLogger(ImportSnapshotLockService.class);

    private final OblevikLockRepository lockRepository;

    @Value(value="${oblevik.studio.instance-name:null}")
    private String serverId;

    public void acquire(String filePath, String username) {
        OblevikLock lock = lockRepository.findByType(OblevikLockType.IMPORT_SNAPSHOT);
        checkLockExists(lock);
        createLock(lock, filePath, username);
    }

    public void release() {
        // The entity is managed within this transaction, so clearing the flag needs no explicit
        // save; JPA writes the change at commit.
        lockRepository.findByType(OblevikLockType.IMPORT_SNAPSHOT).setActive(false);
        log.debug("Release snapshot import lock");
    }

    public boolean isLocked(){
        return lockRepository.findByType(OblevikLockType.IMPORT_SNAPSHOT).isActive();
    }

    private void createLock(OblevikLock lock, String filePath, String username) {
        lock.setDescription(FilenameUtils.normalize(filePath));
        lock.setUsername(username);
        lock.setServerId(serverId);
        lock.setActive(true);
        lock.setAcquireLockDate(LocalDateTime.now());
        lockRepository.save(lock);
        log.debug("Acquire lock for snapshot {} imported by user {}", lock.getDescription(), username);
    }

    private void checkLockExists(OblevikLock lock) {
        // An active row rejects the call whichever user or server set it.
        if (lock.isActive()) {
            throw new ImportSnapshotLockedException("Parallel snapshot import blocked.");
        }
    }

    public ImportSnapshotLockService(OblevikLockRepository lockRepository) {
        this.lockRepository = lockRepository;
    }
}
