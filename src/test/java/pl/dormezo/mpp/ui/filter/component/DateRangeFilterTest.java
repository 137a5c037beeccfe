/*
 * Builds a range filter with FilterComponentFactory and sets its begin and end date fields as a
 * user would. It then checks the filter value, the listener, the filter's values and
 * DateRangeFilterUtil's matching, and finally that clearing resets the fields.
 */
package pl.dormezo.mpp.ui.filter.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.addon.daterangefield.DateRange;
import com.vaadin.addon.daterangefield.DateRangeField;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.dormezo.mpp.ui.component.grid.filter.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.date.DateRangeFilterUtil;

/**
 * A grid's date range filter (e.g. "modified date" of the domain definition) returns both picked dates and matches
 * the days between them, bounds included.
 */
class DateRangeFilterTest {

    @SuppressWarnings("unchecked")
    @Test
    void rangeFilterReturnsBothDates() {
        // The cast expects the factory to give a DateRangeField component for rangeFilter(true);
        // any other kind throws ClassCastException.
        var filter = (AbstractFilterComponent<DateRange, DateRangeField>) FilterComponentFactory.create(
                new DateFilterConfiguration.Builder().rangeFilter(true).filterProperty("modifiedDate").create());
        List<DateRange> changes = new ArrayList<>();
        filter.setFilterListener(changes::add);
        LocalDate begin = LocalDate.of(2024, 3, 1);
        LocalDate end = LocalDate.of(2024, 3, 31);

        filter.getComponent().getBeginDateField().setValue(begin);
        filter.getComponent().getEndDateField().setValue(end);

        DateRange range = filter.getFilterValue();
        assertThat(range.getBeginDate()).isEqualTo(begin);
        assertThat(range.getEndDate()).isEqualTo(end);
        // Each field change reaches the listener, so after both changes the last range reported
        // equals the full one.
        assertThat(changes).last().isEqualTo(range);
        assertThat(filter.getFilter().<DateRange>getValues()).containsExactly(range);
        // The end day at 23:59 still matches, so the end bound covers that whole day; noon of the
        // day before begin does not match.
        assertThat(DateRangeFilterUtil.dateFilterMatches(range, end.atTime(23, 59))).isTrue();
        assertThat(DateRangeFilterUtil.dateFilterMatches(range, begin.minusDays(1).atTime(12, 0))).isFalse();

        filter.clearFilterValue();
        assertThat(filter.isEmpty()).isTrue();
        assertThat(filter.getComponent().getBeginDateField().getValue()).isNull();
    }
}
