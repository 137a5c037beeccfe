/*
 * Wraps a Vaadin field that holds a filter value. Edits in the field are passed to an optional
 * FilterListener, and getFilter asks the factory given at construction to turn this component into
 * a PropertyFilterable. The listener and factory are transient, so after Java deserialization both
 * are null and getFilter returns null.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.data.HasValue;
import com.vaadin.ui.Component;

import java.io.Serializable;
import java.util.function.Function;

import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

/**
 * Abstract component representing filter component
 *
 * @param <T> type of value the component handles
 * @param <U> type of component
 */
public abstract class AbstractFilterComponent<T, U extends Component & HasValue<T>> implements Serializable {

    private final U component;
    private transient FilterListener<T> filterListener;
    private final transient Function<AbstractFilterComponent<T, U>, PropertyFilterable<T>> filterFactory;

    public AbstractFilterComponent(U component, Function<AbstractFilterComponent<T, U>, PropertyFilterable<T>> filterFactory) {
        this.filterFactory = filterFactory;
        this.component = component;
        // Registered once, but the listener field is read when each event fires, so
        // setFilterListener may be called before or after construction and only the latest
        // listener receives values.
        component.addValueChangeListener(valueChangeEvent -> {
            if (filterListener != null) {
                filterListener.filterChanged(valueChangeEvent.getValue());
            }
        });
    }

    public void updateFilterValue(T value) {
        // A programmatic set goes through the same field, so the FilterListener is also notified
        // when the value actually changes.
        component.setValue(value);
    }

    public void clearFilterValue() {
        component.clear();
    }

    public T getFilterValue() {
        return component.getValue();
    }

    public PropertyFilterable<T> getFilter() {
        if (filterFactory == null) {
            return null;
        }
        return filterFactory.apply(this);
    }

    public boolean isEmpty() {
        return component.isEmpty();
    }

    public U getComponent() {
        return component;
    }


    public void setFilterListener(FilterListener<T> filterListener) {
        this.filterListener = filterListener;
    }

    @FunctionalInterface
    public interface FilterListener<T> {

        void filterChanged(T value);

    }

}
