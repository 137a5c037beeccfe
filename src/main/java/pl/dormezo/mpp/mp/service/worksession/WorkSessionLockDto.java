/*
 * Immutable record of which server holds the lock on a work session, and since when.
 */
package pl.dormezo.mpp.mp.service.worksession;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class WorkSessionLockDto {
	private final int workSessionId;
	private final String serverId;
	private final LocalDateTime acquireLockDate;
}
