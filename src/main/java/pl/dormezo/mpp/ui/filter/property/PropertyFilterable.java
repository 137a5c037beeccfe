package pl.dormezo.mpp.ui.filter.property;

import java.util.Collection;

import pl.dormezo.mpp.ui.filter.Filterable;

/**
 * Filter of one property of listed items.
 *
 * @param <T> type of the property value
 */
public interface PropertyFilterable<T> extends Filterable {

    String getProperty();

    /**
     * Every value of the filter; a single-value filter gives a one-element collection.
     */
    <V> Collection<V> getValues();

    default boolean appliesTo(String property) {
        return getProperty().equals(property);
    }
}
