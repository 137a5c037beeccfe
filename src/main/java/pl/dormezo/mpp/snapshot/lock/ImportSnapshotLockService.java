/*
 * Guards snapshot imports with one database lock row per username, so that a user cannot start a
 * second import while one is running. acquire queues callers for the same username on a per-user
 * monitor. It then checks for an existing row in a new transaction, and either throws
 * ImportSnapshotLockedException or saves a new row. release deletes that row, while isLocked and
 * findAll only read. A lock stays until release is called for its user.
 */
package pl.dormezo.mpp.snapshot.lock;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.mpp.domain.snapshot.lock.OblevikLock;
import pl.dormezo.mpp.domain.snapshot.lock.OblevikLockType;
import pl.dormezo.mpp.mp.dao.OblevikLockRepository;

/**
 * Every public method runs in its own new transaction, which suspends any caller transaction, so a
 * lock save or delete commits apart from the import work.
 */
@Service
@Transactional(propagation = Propagation.REQUIRES_NEW)
public class ImportSnapshotLockService {
    private static final Logger log = LoggerFactory.getLogger(ImportSnapshotLockService.class);

    private final OblevikLockRepository lockRepository;
    /**
     * Holds one monitor object per username, created on the first acquire and never removed, so
     * the map grows with the number of distinct users.
     */
    private final ConcurrentHashMap<String, Object> userLocks;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Stored on each lock row as its serverId; if the property is unset, Spring fills in the
     * literal text "null", not a Java null.
     */
    @Value("${oblevik.studio.instance-name:null}")
    private String serverId;

    /**
     * Locks import operation for given filePath and given username
     * It blocks other parallel locks for username
     *
     * @param filePath file path of snapshot
     * @param username name of user
     */
    public void acquire(String filePath, String username) {
        // computeIfAbsent is atomic, so two threads for the same user get the same monitor.
        var monitor = userLocks.computeIfAbsent(username, k -> new Object());

        synchronized (monitor) {
            // The new lock commits before the monitor is released, so the next thread sees it.
            final var tx = new TransactionTemplate(transactionManager);
            tx.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            // A thrown ImportSnapshotLockedException rolls this transaction back and propagates
            // out of acquire once the monitor is released.
            tx.executeWithoutResult(status -> {
                final var lock = lockRepository.findByTypeAndUsername(OblevikLockType.IMPORT_SNAPSHOT, username);
                checkLockExists(lock);

                createLock(filePath, username);
            });
        }

        // The monitor stays in the map so every later caller for this user shares it.
    }

    public void release(String username) {
        final var lock = lockRepository.findByTypeAndUsername(OblevikLockType.IMPORT_SNAPSHOT, username);
        // A missing lock is logged rather than thrown, so releasing twice, or without acquiring,
        // just warns.
        if (lock == null) {
            log.warn("Cannot find lock for username {}", username);
            return;
        }
        lockRepository.delete(lock);
        log.info("Release snapshot import lock for user {}", username);
    }

    public boolean isLocked(String username) {
        return lockRepository.findByTypeAndUsername(OblevikLockType.IMPORT_SNAPSHOT, username) != null;
    }

    public List<ImportSnapshotLockDto> findAll() {
        return lockRepository.findAllByType(OblevikLockType.IMPORT_SNAPSHOT)
                .stream()
                .map(lock -> new ImportSnapshotLockDto(
                        lock.getUsername(),
                        lock.getDescription(),
                        lock.getServerId(),
                        lock.getAcquireLockDate()
                ))
                .toList();
    }

    private void createLock(String filePath, String username) {
        final var lock = new OblevikLock();
        // normalize collapses . and .. segments, so "imp/./a/../s.zip" becomes "imp/s.zip" with
        // Unix separators, and it yields null if the path climbs above its root.
        lock.setDescription(FilenameUtils.normalize(filePath));
        lock.setUsername(username);
        lock.setServerId(serverId);
        lock.setAcquireLockDate(LocalDateTime.now());
        lock.setType(OblevikLockType.IMPORT_SNAPSHOT);
        lockRepository.save(lock);
        log.info("Acquire lock for snapshot {} imported by user {} in instance {}", lock.getDescription(), username, serverId);
    }

    private void checkLockExists(OblevikLock lock) {
        if (lock != null) {
            throw new ImportSnapshotLockedException("Parallel snapshot import blocked for user " + lock.getUsername());
        }
    }

    public ImportSnapshotLockService(OblevikLockRepository lockRepository) {
        this.userLocks = new ConcurrentHashMap<>();
        this.lockRepository = lockRepository;
    }
}
