/*
 * Runs a recurring SHA-1 check of parameter entries without changing them: the scheduled run
 * enters the inherited onRun, and doRun repeatedly asks ParamSha1ReportService for a report and
 * logs its summary while isRunning holds.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.job.AbstractJob;

@Service
public class ParamSha1CheckJob extends AbstractJob {

    private static final int INITIAL_DELAY_SEC = 10;

    private static final int FIXED_DELAY_SEC = 10;

    private ParamSha1ReportService service;

    @Autowired
    public ParamSha1CheckJob(ParamSha1ReportService service) {
        this.service = service;
    }

    /**
     * Spring reads both delays in milliseconds, so 10 * 1_000 means a 10-second start delay and 10
     * seconds between one call finishing and the next starting.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1_000, fixedDelay = FIXED_DELAY_SEC * 1_000)
    public void run() {
        onRun();
    }

    @Override
    protected void doRun() {
        while (isRunning()) {
            log.info("starting param sha1 checking job...");
            Sha1Report report = service.verifySha1Values();
            if (log.isInfoEnabled()) {
                log.info("report: \n{}", report.printSummary());
            }
            pause();
        }
    }
}
