package pl.dormezo.mpp.ui.filter.component;

import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

/**
 * Listing that reacts to its column filters being set or removed; a group change event is passed on
 * filter by filter.
 */
public interface ListingFilterable extends FilterComponentGroup.FilterGroupListener {

    void filterUpdated(String property, PropertyFilterable<?> filter);

    void filterRemoved(String property);

    @Override
    default void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        event.getClearedFilterIds().forEach(this::filterRemoved);
        event.getUpdatedFiltersById().forEach(this::filterUpdated);
    }
}
