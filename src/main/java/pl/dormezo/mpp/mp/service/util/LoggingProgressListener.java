/*
 * Logs process progress, writing head positions and the finish message at info level and
 * subheading positions at debug level, each position as current/total using the total set last.
 */
package pl.dormezo.mpp.mp.service.util;

import lombok.extern.slf4j.Slf4j;

/**
 * Writes the progress to the log.
 */
@Slf4j
public class LoggingProgressListener implements ProcessProgressListener {

    /**
     * Both totals stay 0 until their setter is called, so a position logged before that shows as
     * n/0.
     */
    private int headTotal;
    private int subheadingTotal;

    @Override
    public void setHeadTotal(int total) {
        headTotal = total;
    }

    @Override
    public void processHeadPosition(int current, String message) {
        log.info("{}/{}: {}", current, headTotal, message);
    }

    @Override
    public void setSubheadingTotal(int total) {
        subheadingTotal = total;
    }

    @Override
    public void processSubheading(int current, String message) {
        log.debug("  {}/{}: {}", current, subheadingTotal, message);
    }

    @Override
    public void processIsFinished(String message) {
        log.info("finished: {}", message);
    }
}
