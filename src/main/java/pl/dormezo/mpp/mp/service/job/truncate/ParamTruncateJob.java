/*
 * Runs parameter truncation cycles on a schedule, looping while the job reports it is running.
 * Each cycle analyzes, archives, finds what to truncate, drains external-storage values and then
 * parameter batches, and finally logs the setup's work report.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.job.AbstractJob;

@Service
public class ParamTruncateJob extends AbstractJob {

    private static final int INITIAL_DELAY_SEC = 10;
    private static final int FIXED_DELAY_SEC = 10;
    private static final int PAUSE_AFTER_ERROR = 60;
    private static final int PAUSE_AFTER_DONE = 60 * 10;

    private final ParamTruncateService job;

    @Autowired
    public ParamTruncateJob(ParamTruncateService job) {
        this.job = job;
    }

    /**
     * Spring first calls run 10 000 ms after startup, then 10 000 ms after each call returns.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void run() {
        onRun();
    }

    @Override
    @SuppressWarnings("squid:S1141")
    protected void doRun() {
        try {
            while (isRunning()) {
                log.info("param truncate job started...");

                truncateParameters();

                // Skips the long pause when a stop was requested during the cycle.
                if (isRunning()) {
                    pause(PAUSE_AFTER_DONE, 10);
                }

                log.info("param truncate job stopped.");
            }
        } catch (RuntimeException e) {
            log.error("job execution failed", e);
            sleepSeconds(PAUSE_AFTER_ERROR);
        }
    }

    public void truncateParameters() {
        ParamTruncateJobSetup setup = job.analyze();

        job.archive(setup);

        job.findToTruncate(setup);

        // isRunning is checked before every batch, so a stop request takes effect between batches.
        while (isRunning() && setup.hasToTruncateExt()) {
            job.truncateParametersExternalStorageValues(setup);
        }

        while (isRunning() && setup.hasToTruncate()) {
            job.truncateNextBatch(setup);
        }

        log.info("param truncate cycle finished.");

        reportJobCycle(setup);
    }

    private void reportJobCycle(ParamTruncateJobSetup setup) {
        log.info("truncate job cycle report: \n{}", setup.getWorkReport());
    }

}
