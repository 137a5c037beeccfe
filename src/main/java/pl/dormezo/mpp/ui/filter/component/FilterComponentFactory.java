/*
 * Chooses a filter component by the runtime type of a FilterConfiguration. Combo-box
 * configurations get a ComboBoxFilterComponent, and date configurations get a range picker or a
 * single date picker depending on isRangeFilter. Any other configuration falls back to a text
 * field. Each built component gets a filter factory from FilterComponentUtils, so its getFilter
 * can produce a filter, and each field is stretched to the width of its container.
 */
package pl.dormezo.mpp.ui.filter.component;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.addon.daterangefield.DateRangeField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DateField;
import com.vaadin.ui.TextField;

import pl.dormezo.mpp.ui.component.grid.filter.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.DateFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;

public final class FilterComponentFactory {

    public static AbstractFilterComponent<?, ?> create(FilterConfiguration configuration) {
        // The combo-box check runs first, so a configuration matching both checks becomes a combo
        // box.
        if (configuration instanceof ComboBoxFilterConfiguration) {
            return createComboBoxFilter((ComboBoxFilterConfiguration)configuration);
        }
        if (configuration instanceof DateFilterConfiguration) {
            return createDateFilter((DateFilterConfiguration) configuration);
        }
        // Any configuration not matched above, including a plain FilterConfiguration, becomes a
        // text filter.
        return createSimpleStringFilter(configuration);
    }

    private static <S> ComboBoxFilterComponent<S> createComboBoxFilter(ComboBoxFilterConfiguration<S> configuration) {
        ComboBox<S> comboBox = new ComboBox<>();
        return new ComboBoxFilterComponent<>(comboBox, configuration.getValues(),
                configuration.getComboCaptionGenerator(),
                FilterComponentUtils.getBasicFilterFactory(configuration));

    }

    private static AbstractFilterComponent<?, ?> createDateFilter(DateFilterConfiguration configuration) {
        return configuration.isRangeFilter() ? createDateRangeFilter(configuration) : createSimpleDateFilter(configuration);
    }

    private static DateRangeFilterComponent createDateRangeFilter(DateFilterConfiguration configuration) {
        DateRangeField dateRangeField = new DateRangeField();
        DateRangeFilterComponent filter =
                new DateRangeFilterComponent(dateRangeField,
                        FilterComponentUtils.getBasicFilterFactory(configuration));
        dateRangeField.setSizeFull();

        return filter;
    }

    private static DateFilterComponent createSimpleDateFilter(DateFilterConfiguration configuration) {
        DateField dateField = new DateField();
        // supplyingFilters throws NullPointerException if FilterComponentUtils returns no factory
        // for this configuration.
        DateFilterComponent filter = DateFilterComponent.supplyingFilters(dateField,
                FilterComponentUtils.getBasicFilterFactory(configuration));
        dateField.setSizeFull();
        dateField.setCaption(configuration.getCaption());
        dateField.setPlaceholder(message("common.filter.search"));

        return filter;
    }

    private static StringFilterComponent createSimpleStringFilter(FilterConfiguration configuration) {
        TextField textField = new TextField();
        StringFilterComponent filter = StringFilterComponent.supplyingFilters(textField, FilterComponentUtils.getStringFilterFactory(configuration));
        textField.setSizeFull();
        textField.setCaption(configuration.getCaption());
        textField.setPlaceholder(message("common.filter.search"));
        // Only the text filter applies isEnabled; the combo-box and date filters built here never
        // change their enabled state.
        textField.setEnabled(configuration.isEnabled());
        return filter;
    }

    private FilterComponentFactory() {
        // Throwing here stops even reflective instantiation.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
