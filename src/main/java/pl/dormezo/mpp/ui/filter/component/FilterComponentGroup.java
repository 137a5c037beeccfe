/*
 * Keeps filter components under unique ids and turns each change of their values into one
 * FilterChangeEvent, which goes to every registered group listener. Changes come from user edits,
 * through the value-change listener attached in addFilter, or from setFilterValue, clearFilter and
 * clearFilters. Each of these paths snapshots all values, applies the change, lets the optional
 * dependency updater adjust other filters, and then diffs the snapshot against the current values.
 * A value equal to its component's empty value counts as null everywhere, so an empty field reads
 * as cleared. Value-change events the user did not originate are ignored, so changes made through
 * this class's own methods are reported only by those methods.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.data.HasValue;
import com.vaadin.ui.Component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.Value;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

public class FilterComponentGroup implements Serializable {

    /**
     * Owns the filters; being a HashMap, it iterates them in no defined order.
     */
    private final Map<String, AbstractFilterComponent<?, ?>> filtersById = new HashMap<>();
    /**
     * Both views wrap the map rather than copy it, so they reflect filters added later while
     * refusing modification.
     */
    private final Map<String, AbstractFilterComponent<?, ?>> unmodifiableFiltersByIdView = Collections.unmodifiableMap(filtersById);
    private final Collection<AbstractFilterComponent<?, ?>> unmodifiableFiltersView =
            Collections.unmodifiableCollection(filtersById.values());

    private final Collection<FilterGroupListener> filterGroupListeners = new ArrayList<>();

    /**
     * May stay null, in which case no dependency propagation happens.
     */
    private FilterDependencyUpdater filterDependencyUpdater;

    /**
     * A duplicate id is rejected before anything is stored, so the existing filter and its
     * listener stay in place. The lambda captures filterId, so user edits are reported under the
     * id given here.
     */
    public <T, U extends Component & HasValue<T>> void addFilter(AbstractFilterComponent<T, U> filter, String filterId) {
        if (filtersById.containsKey(filterId)) {
            throw new IllegalArgumentException("Id of filter component already in use");
        }
        filtersById.put(filterId, filter);
        U component = filter.getComponent();
        component.addValueChangeListener(event -> processEvent(filterId, event));
    }

    public void addFilterGroupListener(FilterGroupListener listener) {
        filterGroupListeners.add(listener);
    }

    public boolean containsFiler(String filterId) {
        return filtersById.containsKey(filterId);
    }

    /**
     * The cast to the caller's T is unchecked, so a wrong type surfaces as ClassCastException at
     * the caller. An unknown id gives a null component, and the call then fails with
     * NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public <T> T getFilterValue(String filterId) {
        return (T) getFilterValue(getFilterComponent(filterId));
    }

    /**
     * Compares against the normalized old value. For an empty TextField, passing "" differs from
     * the stored null, so the update runs; the new value then normalizes back to null, the diff
     * finds nothing, and no event is sent. The snapshot is taken before the update so the event
     * also covers changes made by the dependency updater.
     */
    public <T, U extends Component & HasValue<T>> void setFilterValue(String filterId, T value) {
        AbstractFilterComponent<T, U> filter = getFilterComponent(filterId);
        T oldValue = getFilterValue(filter);
        if (!Objects.equals(value, oldValue)) {
            Map<String, Object> previousValues = getValuesByFilterId();
            filter.updateFilterValue(value);
            updateFilterDependencies(Collections.singleton(filterId), unmodifiableFiltersByIdView);
            createFilterChangeEvent(previousValues).ifPresent(this::updateListeners);
        }
    }

    /**
     * Does nothing when the filter is already null or empty.
     */
    public <T, U extends Component & HasValue<T>> void clearFilter(String filterId) {
        AbstractFilterComponent<T, U> filter = getFilterComponent(filterId);
        T oldValue = getFilterValue(filter);
        if (oldValue != null) {
            Map<String, Object> previousValues = getValuesByFilterId();
            filter.clearFilterValue();
            updateFilterDependencies(Collections.singleton(filterId), unmodifiableFiltersByIdView);
            createFilterChangeEvent(previousValues).ifPresent(this::updateListeners);
        }
    }

    public void clearFilters() {
        boolean somethingChanged = false;
        Set<String> changedFilterIds = null;
        Map<String, Object> previousValues = null;
        // The snapshot is taken lazily but before the first clear, because the loop clears as it
        // goes. All cleared ids reach the dependency updater together, in one call.
        for (Map.Entry<String, AbstractFilterComponent<?, ?>> filterEntry : filtersById.entrySet()) {
            AbstractFilterComponent<?, ?> filter = filterEntry.getValue();
            if (getFilterValue(filter) != null) {
                // initialize everything once some filter is being changed
                if (!somethingChanged) {
                    somethingChanged = true;
                    previousValues = getValuesByFilterId();
                    changedFilterIds = new HashSet<>();
                }
                filter.clearFilterValue();
                changedFilterIds.add(filterEntry.getKey());
            }
        }
        if (somethingChanged) {
            updateFilterDependencies(changedFilterIds, unmodifiableFiltersByIdView);
            createFilterChangeEvent(previousValues).ifPresent(this::updateListeners);
        }
    }

    public Collection<AbstractFilterComponent<?, ?>> getFilterComponents() {
        return unmodifiableFiltersView;
    }

    /**
     * Returns null for an unknown id; the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    private <T, U extends Component & HasValue<T>> AbstractFilterComponent<T, U> getFilterComponent(String filterId) {
        AbstractFilterComponent<T, U> filter = (AbstractFilterComponent<T, U>) filtersById.get(filterId);
        return filter;
    }

    /**
     * Stores normalized values, so empty values appear as null entries.
     */
    private Map<String, Object> getValuesByFilterId() {
        Map<String, Object> values = new HashMap<>();
        filtersById.forEach((filterId, filter) -> values.put(filterId, getFilterValue(filter)));
        return values;
    }

    /**
     * When this runs, the component already holds its new value, so the snapshot's entry for the
     * source is replaced with the event's old value, normalized like getFilterValue. For example,
     * old "" becomes null and new "abc" is reported as updated, while old "abc" and new "" is
     * reported as cleared.
     */
    private <T> void processEvent(String sourceFilterId, HasValue.ValueChangeEvent<T> event) {
        if (event.isUserOriginated()) {
            Map<String, Object> previousValues = getValuesByFilterId();
            T oldValue = event.getOldValue();
            previousValues.put(sourceFilterId,
                    oldValue != null && oldValue.equals(filtersById.get(sourceFilterId).getComponent().getEmptyValue())
                            ? null : oldValue);
            updateFilterDependencies(Collections.singleton(sourceFilterId), unmodifiableFiltersByIdView);
            createFilterChangeEvent(previousValues).ifPresent(this::updateListeners);
        }
    }

    /**
     * The updater gets the read-only view, so it can change filter values but not which filters
     * exist.
     */
    private void updateFilterDependencies(Set<String> changedFilterIds,
            Map<String, AbstractFilterComponent<?, ?>> filtersByFilterId) {
        if (filterDependencyUpdater != null) {
            filterDependencyUpdater.updateFilterDependencies(changedFilterIds, filtersByFilterId);
        }
    }

    /**
     * A filter whose value now differs from the snapshot goes to the cleared set if it is now
     * null, and otherwise to the updated map with the filter object from its component. For
     * example, old {a:"x", b:null} and new {a:null, b:"y"} gives cleared {a} and updated {b}. With
     * no difference the result is empty, so listeners are not called.
     */
    private Optional<FilterChangeEvent> createFilterChangeEvent(Map<String, Object> previousValues) {
        boolean somethingChanged = false;
        Map<String, PropertyFilterable<?>> changesByFilterId = null;
        Set<String> clearedFilterIds = null;
        for (Map.Entry<String, AbstractFilterComponent<?, ?>> entry : filtersById.entrySet()) {
            String filterId = entry.getKey();
            AbstractFilterComponent<?, ?> filterComponent = entry.getValue();
            Object oldValue = previousValues.get(filterId);
            Object newValue = getFilterValue(filterComponent);
            if (!Objects.equals(newValue, oldValue)) {
                // initialize everything once some filter is being changed
                if (!somethingChanged) {
                    somethingChanged = true;
                    changesByFilterId = new HashMap<>();
                    clearedFilterIds = new HashSet<>();
                }
                if (newValue == null) {
                    clearedFilterIds.add(filterId);
                } else {
                    changesByFilterId.put(filterId, filterComponent.getFilter());
                }
            }
        }
        FilterChangeEvent event = somethingChanged ? new FilterChangeEvent(changesByFilterId, clearedFilterIds) : null;
        return Optional.ofNullable(event);
    }

    /**
     * Listeners are called in registration order.
     */
    private void updateListeners(FilterChangeEvent event) {
        filterGroupListeners.forEach(listener -> listener.filterChanged(event));
    }

    /**
     * Maps a value equal to the component's empty value to null; a TextField's "" therefore reads
     * as null.
     */
    private <T, U extends Component & HasValue<T>> T getFilterValue(AbstractFilterComponent<T, U> filter) {
        T value = filter.getFilterValue();
        // exclude empty values
        if (value != null && !value.equals(filter.getComponent().getEmptyValue())) {
            return value;
        } else {
            return null;
        }
    }

    /**
     * Replaces any earlier updater; passing null turns propagation off.
     */
    public void setFilterDependencyUpdater(FilterDependencyUpdater filterDependencyUpdater) {
        this.filterDependencyUpdater = filterDependencyUpdater;
    }

    /**
     * Lombok makes the fields private and final, with getters and value-based equals. Events built
     * in this class always have both collections non-null, though either may be empty.
     */
    @Value
    public static class FilterChangeEvent {

        Map<String, PropertyFilterable<?>> updatedFiltersById;
        Set<String> clearedFilterIds;

    }

    /**
     * Called after a change is applied and before the event is built, so any values it changes are
     * included in that event.
     */
    @FunctionalInterface
    public interface FilterDependencyUpdater {
        void updateFilterDependencies(Set<String> changedFilterIds,
                Map<String, AbstractFilterComponent<?, ?>> filterComponentsByFilterId);
    }

    @FunctionalInterface
    public interface FilterGroupListener {
        void filterChanged(FilterChangeEvent event);
    }

}
