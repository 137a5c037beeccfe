/*
 * Returns true when a date lies strictly after validFrom and strictly before validTo, where a null
 * validTo means no end.
 */
package pl.dormezo.mpp.ui.region.scheduler;

import java.util.Date;
import java.util.Objects;

class ScheduleUtils {
    private ScheduleUtils() {
        throw new UnsupportedOperationException();
    }

    static boolean isBetween(Date validFrom, Date validTo, Date date) {
        return validFrom.before(date) && (Objects.isNull(validTo) || validTo.after(date));
    }
}
