package pl.dormezo.mpp.mp.service.util;

import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Comparisons used while publishing a work session.
 */
@Component
public class DiffUtil {

    /** Same instant, or both null. */
    public boolean isSameDate(Date first, Date second) {
        return first == null ? second == null : second != null && first.getTime() == second.getTime();
    }
}
