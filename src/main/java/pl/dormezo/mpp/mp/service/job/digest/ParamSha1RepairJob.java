/*
 * Same scheduled loop as the check job, but each pass rewrites stored SHA-1 codes that fail
 * verification, logs the repair summary, then waits longer before the next pass.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.job.AbstractJob;

@Service
public class ParamSha1RepairJob extends AbstractJob {

    private static final int INITIAL_DELAY_SEC = 10;

    private static final int FIXED_DELAY_SEC = 10;

    private static final int PAUSE_AFTER_DONE = 10 * 60;

    private final ParamSha1ReportService service;

    @Autowired
    public ParamSha1RepairJob(ParamSha1ReportService service) {
        this.service = service;
    }

    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1_000, fixedDelay = FIXED_DELAY_SEC * 1_000)
    public void run() {
        onRun();
    }

    @Override
    protected void doRun() {
        while (isRunning()) {
            log.info("starting param sha1 repair job...");
            Sha1Report report = service.repairSha1Values();
            if (log.isInfoEnabled()) {
                log.info("report: \n{}", report.printRepairSummary());
            }
            // PAUSE_AFTER_DONE is 10 * 60 = 600, passed together with 10 to the inherited pause,
            // unlike the check job's no-argument pause.
            pause(PAUSE_AFTER_DONE, 10);
        }
    }
}
