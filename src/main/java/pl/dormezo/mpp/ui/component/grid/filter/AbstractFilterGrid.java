/*
 * Wraps a Vaadin grid and places filter components in its second header row, one per configured
 * column. The factory builds each filter from its configuration. The filter is registered in one
 * shared filter group under its filter property, and its column id is mapped to that property, so
 * callers read, update and check filters by column id. Filter events go to the listener given at
 * construction, or to the subclass itself when it implements the listener interface. Subclasses
 * must create the extra header row in setupGridComponent, which the constructor calls last.
 */
package pl.dormezo.mpp.ui.component.grid.filter;

import com.vaadin.ui.Grid;
import com.vaadin.ui.components.grid.HeaderCell;
import com.vaadin.ui.components.grid.HeaderRow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import pl.dormezo.mpp.ui.filter.component.AbstractFilterComponent;
import pl.dormezo.mpp.ui.filter.component.FilterComponentFactory;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;

/**
 * Grid Vaadin z obsługą filtrowania.
 */
public abstract class AbstractFilterGrid<T, U extends Grid<T>> implements Serializable {
    private U gridComponent;

    private final transient FilterComponentGroup filterComponentGroup = new FilterComponentGroup();

    /**
     * Maps a column id to its filter property id. It is filled only when a filter is created.
     */
    private final Map<String, String> filterPropertyByColumnId = new HashMap<>();

    /**
     * A null listener is accepted only if the concrete subclass is itself a FilterGroupListener;
     * otherwise construction fails with IllegalArgumentException. setupGridComponent runs before
     * the subclass constructor body, so subclass fields are not yet initialised there.
     */
    public AbstractFilterGrid(U gridComponent, FilterComponentGroup.FilterGroupListener filterListener) {
        this.gridComponent = gridComponent;
        if (filterListener != null) {
            filterComponentGroup.addFilterGroupListener(filterListener);
        } else {
            if (this instanceof FilterComponentGroup.FilterGroupListener) {
                filterComponentGroup.addFilterGroupListener((FilterComponentGroup.FilterGroupListener) this);
            } else {
                throw new IllegalArgumentException("filter listener cannot be null!");
            }
        }
        setupGridComponent(gridComponent);
    }

    protected abstract void setupGridComponent(U gridComponent);

    public void addFilters(FilterConfiguration... filterConfigurations) {
        for (FilterConfiguration configuration : filterConfigurations) {
            addFilter(configuration);
        }
    }

    public void addFilter(FilterConfiguration filterConfiguration) {
        // Index 1 is the row appended by setupGridComponent below the default header row at index
        // 0.
        HeaderRow filterRow = gridComponent.getHeaderRow(1);
        HeaderCell cell = filterRow.getCell(filterConfiguration.getColumnId());
        // This check comes before the filter is created, so an unknown column throws before
        // anything is registered in the group or the map.
        if (cell == null) {
            throw new IllegalArgumentException("there is no column with id:" + filterConfiguration.getColumnId());
        }
        cell.setComponent(createFilterComponent(filterConfiguration).getComponent());
    }

    private AbstractFilterComponent<?, ?> createFilterComponent(FilterConfiguration filterConfiguration) {
        AbstractFilterComponent<?, ?> filterComponent = FilterComponentFactory.create(filterConfiguration);
        final String filterPropertyId = filterConfiguration.getFilterProperty();
        // The filter is registered under the filter property, which equals the column id unless
        // the configuration set a different one; reads and updates by column id map to it.
        filterComponentGroup.addFilter(filterComponent, filterPropertyId);
        // Adding a filter again for the same column overwrites this mapping.
        filterPropertyByColumnId.put(filterConfiguration.getColumnId(), filterPropertyId);
        return filterComponent;
    }

    public void setFieldDependencyUpdater(FilterComponentGroup.FilterDependencyUpdater updater) {
        filterComponentGroup.setFilterDependencyUpdater(updater);
    }

    public void clearFilters() {
        filterComponentGroup.clearFilters();
    }

    public <R> R getFilterValue(String columnId) {
        // For a column with no filter the property id is null. If the group does not contain it,
        // the method throws instead of returning null.
        String filterPropertyId = filterPropertyByColumnId.get(columnId);
        if (filterComponentGroup.containsFiler(filterPropertyId)) {
            R filterValue = filterComponentGroup.getFilterValue(filterPropertyId);
            return filterValue;
        }
        throw new IllegalArgumentException("no filter for column:" + columnId);
    }

    /**
     * A null filter value gives an empty string. For example, the value "ABC" with toLowerCase
     * true gives "abc".
     */
    public String getFilterValueAsString(String columnId, boolean toLowerCase) {
        Object value = getFilterValue(columnId);
        if (value == null) {
            return "";
        } else {
            String textValue = value.toString();
            return toLowerCase ? textValue.toLowerCase() : textValue;
        }
    }

    public <R> void updateFilter(String columnId, R value) {
        String filterPropertyId = filterPropertyByColumnId.get(columnId);
        if (filterComponentGroup.containsFiler(filterPropertyId)) {
            filterComponentGroup.setFilterValue(filterPropertyId, value);
        } else {
            throw new IllegalArgumentException("no filter for column:" + columnId);
        }
    }

    /**
     * Also true when no filter was ever added, because allMatch on an empty stream returns true.
     */
    public boolean hasNoActiveFilters() {
        return filterComponentGroup.getFilterComponents().stream().allMatch(AbstractFilterComponent::isEmpty);
    }

    public U getGridComponent() {
        return gridComponent;
    }
}
