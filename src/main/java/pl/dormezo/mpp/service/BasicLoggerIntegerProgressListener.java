/*
 * Logs progress at debug level as current/overall objects resolved, or only the current count when
 * overall equals the unknown marker.
 */
package pl.dormezo.mpp.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicLoggerIntegerProgressListener implements IntegerProgressListener {

    private static final Logger log = LoggerFactory.getLogger(BasicLoggerIntegerProgressListener.class);

    @Override
    public void nextStep(int current, int overall) {
        if (isUnknownOverallCount(overall)) {
            log.debug("{} objects resolved", current);
        } else {
            log.debug("{}/{} objects resolved", current, overall);
        }
    }

    /**
     * Only the -1 marker counts as unknown; any other negative total still prints in the
     * current/overall form.
     */
    private boolean isUnknownOverallCount(int overall) {
        return overall == IntegerProgressConstants.UNKNOWN_OVERALL_NUMBER;
    }
}
