/*
 * Holds one property name and one value, which getValue casts unchecked to whatever type the
 * caller asks for. getValues uses a Collection value as the value list itself and wraps any other
 * value as a single element.
 */
package pl.dormezo.mpp.ui.filter.property;

import java.util.Collection;
import java.util.Collections;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The property equals the value; a collection value stands for any of its elements.
 */
@ToString
@EqualsAndHashCode
public class EqualPropertyFilter<T> implements PropertyFilterable<T> {

    private final String property;
    private final T value;

    public EqualPropertyFilter(String property, T value) {
        this.property = property;
        this.value = value;
    }

    @Override
    public String getProperty() {
        return property;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> V getValue() {
        return (V) value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> Collection<V> getValues() {
        // For example, a value of List.of("A", "B") returns that same list, "A" gives ["A"], and
        // null gives an empty list.
        if (value instanceof Collection) {
            return (Collection<V>) value;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList((V) value);
    }
}
