/*
 * Date-range filter: the base class wires the range field and the factory, and the constructor
 * gives the begin and end pickers 50 percent of the width each.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.addon.daterangefield.DateRange;
import com.vaadin.addon.daterangefield.DateRangeField;
import com.vaadin.server.Sizeable;

import java.util.function.Function;

import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

/**
 * Filter component based on date range picker control;
 */
public class DateRangeFilterComponent extends AbstractFilterComponent<DateRange, DateRangeField> {

    private static final long serialVersionUID = 9055054540077452249L;

    public DateRangeFilterComponent(DateRangeField dateRangeField,
                                    Function<AbstractFilterComponent<DateRange, DateRangeField>, PropertyFilterable<DateRange>> filterFactory) {
        super(dateRangeField, filterFactory);
        dateRangeField.getBeginDateField().setWidth(50, Sizeable.Unit.PERCENTAGE);
        dateRangeField.getEndDateField().setWidth(50, Sizeable.Unit.PERCENTAGE);
    }

}
