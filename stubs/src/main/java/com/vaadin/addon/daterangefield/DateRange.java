// Stand-in for the Vaadin add-on DateRangeField (com.vaadin.addon.daterangefield, not on Maven Central): a range of dates,
// either bound may be open (null).
package com.vaadin.addon.daterangefield;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Objects;

public final class DateRange implements Serializable {

    private final LocalDate beginDate;
    private final LocalDate endDate;

    private DateRange(LocalDate beginDate, LocalDate endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public static DateRange between(LocalDate beginDate, LocalDate endDate) {
        return new DateRange(beginDate, endDate);
    }

    public LocalDate getBeginDate() {
        return beginDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateRange && Objects.equals(beginDate, ((DateRange) o).beginDate)
                && Objects.equals(endDate, ((DateRange) o).endDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(beginDate, endDate);
    }
}
