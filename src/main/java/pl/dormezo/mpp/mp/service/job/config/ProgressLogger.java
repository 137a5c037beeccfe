/*
 * Counts processed items against a total and logs a percentage line each time the count passes the
 * next step threshold. finished logs a final line and the average throughput. The constructor sets
 * total before the step percent because the step is derived from total.
 */
package pl.dormezo.mpp.mp.service.job.config;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressLogger {

    private static final Logger log = LoggerFactory.getLogger(ProgressLogger.class);

    private int total;

    private int done;

    private int step = 1000;

    /**
     * Starts at 0, so the first markDone with a non-negative count logs.
     */
    private int nextLog;

    private final long startTime = System.currentTimeMillis();

    public ProgressLogger(int total, double stepPercent) {
        setTotal(total);
        setStepPercent(stepPercent);
    }

    public void setStepPercent(double percent) {
        // For example, total 5000 at 2.5 percent gives a step of 125; a zero or tiny total falls
        // back to a step of 1.
        step = Math.max(1, (int) (percent / 100.0 * total));
    }

    public void markDone(int count) {
        done += count;
        if (done >= nextLog) {
            logCurrentState();
            // Moves forward by whole steps past done, so a large batch logs only once; with step
            // 100, nextLog 100 and done jumping to 350, nextLog becomes 400.
            while (nextLog <= done) {
                nextLog += step;
            }
        }
    }

    public void finished() {
        logCurrentState();

        double secondsElapsed = (System.currentTimeMillis() - startTime) / 1000.0;
        double thruputSec = done / secondsElapsed;
        double thruputMin = thruputSec * 60;

        log.info("average throughput: {}/sec or {}/min", Math.round(thruputSec), Math.round(thruputMin));
    }

    private void logCurrentState() {
        // Pads done to the digit width of total so that successive lines align.
        int len = String.valueOf(total).length();
        String doneStr = StringUtils.leftPad(String.valueOf(done), len);
        log.info(String.format("done %s/%d = %.2f %%", doneStr, total, done * 100.0 / total));
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
