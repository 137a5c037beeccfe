package pl.dormezo.mpp.util.ui.grid.presentation;

import com.vaadin.data.ValueProvider;

import java.util.Date;

import pl.dormezo.mpp.utils.DateUtil;

/**
 * Shows a date grid cell as "yyyy-MM-dd HH:mm:ss"; an empty cell for null.
 */
public class DatePresentationProvider implements ValueProvider<Date, String> {

    private static final long serialVersionUID = 1L;

    @Override
    public String apply(Date date) {
        return date == null ? "" : DateUtil.printTime(date);
    }
}
