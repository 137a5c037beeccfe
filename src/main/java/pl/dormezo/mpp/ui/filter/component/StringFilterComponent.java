/*
 * Wraps a TextField as a string filter, fixing its width at 200 pixels and setting a 500 ms
 * value-change timeout. The constructor is private, so instances come only from the two factories.
 * supplyingFilters rejects a null factory at once, and notSupplyingFilters passes null to the
 * superclass.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.TextField;

import java.util.function.Function;

import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

/**
 * {@link AbstractFilterComponent} variant intended for usage with {@link TextField}.
 * Defines common parameters for string-type filters.
 */
public class StringFilterComponent extends AbstractFilterComponent<String, TextField> {

    private static final long serialVersionUID = 4219488796028628798L;
    /**
     * Passed to setValueChangeTimeout.
     */
    private static final int VALUE_CHANGE_TIMEOUT = 500; // milliseconds

    private StringFilterComponent(TextField textField,
            Function<AbstractFilterComponent<String, TextField>, PropertyFilterable<String>> filterFactory) {
        super(textField, filterFactory);
        textField.setWidth(200, Sizeable.Unit.PIXELS);
        textField.setValueChangeTimeout(VALUE_CHANGE_TIMEOUT);
    }

    public static StringFilterComponent supplyingFilters(TextField textField,
            Function<AbstractFilterComponent<String, TextField>, PropertyFilterable<String>> filterFactory) {
        // Fails at creation time rather than later when a filter is built.
        if (filterFactory == null) {
            throw new NullPointerException("Filter factory cannot be null");
        }
        return new StringFilterComponent(textField, filterFactory);
    }

    public static StringFilterComponent notSupplyingFilters(TextField textField) {
        return new StringFilterComponent(textField, null);
    }

}
