/*
 * Immutable view of one import snapshot lock: who holds it, the normalized file path as its
 * description, the instance that took it and when. The lock service builds one of these for each
 * stored lock row.
 */
package pl.dormezo.mpp.snapshot.lock;

import java.time.LocalDateTime;

public class ImportSnapshotLockDto {

    private final String username;
    private final String description;
    private final String serverId;
    private final LocalDateTime acquireLockDate;

    public String getUsername() {
        return username;
    }

    public String getDescription() {
        return description;
    }

    public String getServerId() {
        return serverId;
    }

    public LocalDateTime getAcquireLockDate() {
        return acquireLockDate;
    }

    public ImportSnapshotLockDto(String username, String description, String serverId, LocalDateTime acquireLockDate) {
        this.username = username;
        this.description = description;
        this.serverId = serverId;
        this.acquireLockDate = acquireLockDate;
    }

}
