/*
 * Wraps another property filter and forwards its property, value and values unchanged; nothing
 * here inverts a match, and the negation is carried only by this class's type.
 */
package pl.dormezo.mpp.ui.filter.property;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The property does not match the wrapped filter.
 */
@ToString
@EqualsAndHashCode
public class NegationPropertyFilter<T> implements PropertyFilterable<T> {

    private final PropertyFilterable<T> negated;

    public NegationPropertyFilter(PropertyFilterable<T> negated) {
        this.negated = negated;
    }

    @Override
    public String getProperty() {
        return negated.getProperty();
    }

    @Override
    public <V> V getValue() {
        return negated.getValue();
    }

    @Override
    public <V> Collection<V> getValues() {
        return negated.getValues();
    }
}
