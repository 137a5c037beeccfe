package pl.dormezo.mpp.ui.filter.component;

import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

/**
 * Listing that reacts to its column filters being set or removed.
 */
public interface ListingFilterable {

    void filterUpdated(String property, PropertyFilterable<?> filter);

    void filterRemoved(String property);
}
