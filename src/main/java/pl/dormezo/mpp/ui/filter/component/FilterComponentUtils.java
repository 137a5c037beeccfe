package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.data.HasValue;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.filter.property.PropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.filter.property.StringPropertyFilter;

/**
 * Util methods for composing {@link FilterComponentGroup}.
 */
public final class FilterComponentUtils {

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private FilterComponentUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Adds, modifies, and removes elements in {@code mapToUpdate} in
     * accordance with the changes of the event of {@code FilterComponentGroup}.
     *
     * <p>Note that {@code mapToUpdate} must be mutable; otherwise this method throws
     * {@code UnsupportedOperationException}.
     *
     * @param mapToUpdate map of filters
     * @param event       filter change event of {@code FilterComponentGroup}
     */
    public static void updateFilterMap(Map<String, PropertyFilterable<?>> mapToUpdate,
            FilterComponentGroup.FilterChangeEvent event) {
        // In events from FilterComponentGroup the cleared ids and updated ids never overlap, so
        // removal and insertion do not conflict.
        Collection<String> clearedFilterIds = event.getClearedFilterIds();
        if (clearedFilterIds != null) {
            //noinspection SuspiciousMethodCalls
            mapToUpdate.keySet().removeAll(clearedFilterIds);
        }
        Map<String, PropertyFilterable<?>> updatedFiltersById = event.getUpdatedFiltersById();
        if (updatedFiltersById != null) {
            // Existing entries for updated ids are replaced by the new filters.
            mapToUpdate.putAll(updatedFiltersById);
        }
    }

    /**
     * Returns a function for creating instances of {@link PropertyFilter}.
     * This is pretty significant part of common filter logic.
     *
     * @param configuration configuration of elementlist grid
     * @param <R>           type of property value
     * @param <S>           component type of {@link AbstractFilterComponent}
     * @return function that generates {@link PropertyFilter} given property value
     */
    public static <R, S extends Component & HasValue<R>>
    Function<AbstractFilterComponent<R, S>, PropertyFilterable<R>> getBasicFilterFactory(
            FilterConfiguration configuration) {
        // The filter value is read each time the function is applied, not when the factory is
        // created, so every call reflects the component's current value.
        return filterComponent -> new PropertyFilter<>(configuration.getFilterProperty(), filterComponent.getFilterValue());
    }

    /**
     * Returns a function for creating instances of {@link StringPropertyFilter}.
     * This is pretty significant part of common filter logic.
     *
     * @param configuration configuration of elementlist grid
     * @return function that generates {@link StringPropertyFilter} given property value
     */
    public static Function<AbstractFilterComponent<String, TextField>, PropertyFilterable<String>>
    getStringFilterFactory(FilterConfiguration configuration) {
        // Same as the basic factory, but it also takes the ignore-case flag from the
        // configuration.
        return filterComponent ->
                new StringPropertyFilter(configuration.getFilterProperty(), filterComponent.getFilterValue(),
                        configuration.isIgnoreCase());
    }

}
