/*
 * Date-picker filter built only through two factory methods. supplyingFilters rejects a null
 * factory with NullPointerException. notSupplyingFilters passes null, so getFilter returns null
 * and callers must react through the FilterListener instead. Both paths run init, which sets the
 * picker to 200 pixels wide and the yyyy-MM-dd format.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.DateField;

import java.time.LocalDate;
import java.util.function.Function;

import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

/**
 * Filter component based on date picker control;
 */
public class DateFilterComponent extends AbstractFilterComponent<LocalDate, DateField> {

    private static final long serialVersionUID = -7533121559281024813L;

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private DateFilterComponent(DateField dateField,
                                Function<AbstractFilterComponent<LocalDate, DateField>, PropertyFilterable<LocalDate>> filterFactory) {
        super(dateField, filterFactory);
        init();
    }

    public static DateFilterComponent supplyingFilters(DateField dateField,
                                                       Function<AbstractFilterComponent<LocalDate, DateField>, PropertyFilterable<LocalDate>> filterFactory) {
        if (filterFactory == null) {
            throw new NullPointerException("Filter factory cannot be null");
        }
        return new DateFilterComponent(dateField, filterFactory);
    }

    public static DateFilterComponent notSupplyingFilters(DateField dateField) {
        return new DateFilterComponent(dateField, null);
    }

    private void init() {
        DateField component = getComponent();
        component.setWidth(200, Sizeable.Unit.PIXELS);
        component.setDateFormat(DATE_FORMAT);
        // Lowercasing the pattern gives the placeholder yyyy-mm-dd.
        component.setPlaceholder(DATE_FORMAT.toLowerCase());
    }

}
