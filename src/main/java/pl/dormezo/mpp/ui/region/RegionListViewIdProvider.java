/*
 * Supplies a region's id as the value of a grid column, for any RegionDto subtype.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.data.ValueProvider;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;

/**
 * Id column of the region grids.
 */
class RegionListViewIdProvider<T extends RegionDto> implements ValueProvider<T, Object> {

    private static final long serialVersionUID = 1L;

    @Override
    public Object apply(T region) {
        return region.getId();
    }
}
