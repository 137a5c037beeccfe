/*
 * Checks whether a timestamp's calendar date falls inside a date range whose two bounds are each
 * optional and inclusive. The time of day is dropped before comparing, and a missing bound places
 * no limit on that side.
 */
package pl.dormezo.mpp.ui.component.grid.filter.date;

import com.vaadin.addon.daterangefield.DateRange;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class DateRangeFilterUtil {

    private DateRangeFilterUtil() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * The date part is compared to each bound that is set, so a timestamp late on the end date
     * still matches. With both bounds null the result stays true. The date argument must be
     * non-null because toLocalDate is called on it.
     */
    public static boolean dateFilterMatches(DateRange dateRange, LocalDateTime date) {
        boolean filterMatches = true;
        LocalDate localDate = date.toLocalDate();

        if (dateRange.getBeginDate() != null) {
            filterMatches = isEqualOrAfter(dateRange.getBeginDate(), localDate);
        }

        if (dateRange.getEndDate() != null) {
            filterMatches = filterMatches && isEqualOrBefore(dateRange.getEndDate(), localDate);
        }

        return filterMatches;
    }

    private static boolean isEqualOrAfter(LocalDate beginDate, LocalDate dtoLocalDate) {
        return dtoLocalDate.equals(beginDate) || dtoLocalDate.isAfter(beginDate);
    }

    private static boolean isEqualOrBefore(LocalDate endDate, LocalDate dtoLocalDate) {
        return dtoLocalDate.equals(endDate) || dtoLocalDate.isBefore(endDate);
    }
}
