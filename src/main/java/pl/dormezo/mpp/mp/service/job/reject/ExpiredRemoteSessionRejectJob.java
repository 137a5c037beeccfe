/*
 * Periodically has ExpiredRemoteSessionRejectService reject expired remote sessions: the scheduled
 * run enters the inherited onRun, and doRun loops over the service call and a pause while
 * isRunning holds. A runtime failure ends the loop, is logged, and is followed by a 60-second
 * sleep.
 */
package pl.dormezo.mpp.mp.service.job.reject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.job.AbstractJob;

@Service
public class ExpiredRemoteSessionRejectJob extends AbstractJob {

    private static final int INITIAL_DELAY_SEC = 10;

    private static final int FIXED_DELAY_SEC = 10;

    private static final int PAUSE_AFTER_ERROR = 1 * 60;

    private static final int PAUSE_AFTER_DONE = 10 * 60;

    private final ExpiredRemoteSessionRejectService job;

    @Autowired
    public ExpiredRemoteSessionRejectJob(ExpiredRemoteSessionRejectService job) {
        this.job = job;
    }

    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1_000, fixedDelay = FIXED_DELAY_SEC * 1_000)
    public void run() {
        onRun();
    }

    @Override
    protected void doRun() {
        try {
            rejectExpiredRemoteSessions();
        } catch (RuntimeException e) {
            log.error("job execution failed", e);
            // After this sleep doRun returns, and Spring's next call of run comes 10 seconds after
            // run finishes.
            sleepSeconds(PAUSE_AFTER_ERROR);
        }
    }

    private void rejectExpiredRemoteSessions() {
        while (isRunning()) {
            log.info("expired remote session reject job started...");
            job.rejectExpiredRemoteSessions();
            // Skips the 600 pause once a stop is signalled during the service call, so the loop
            // ends without waiting.
            if (isRunning()) {
                pause(PAUSE_AFTER_DONE, 10);
            }
            log.info("expired remote session reject job stopped.");
        }
    }
}
