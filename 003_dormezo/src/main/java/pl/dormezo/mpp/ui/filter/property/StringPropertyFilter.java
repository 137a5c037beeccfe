package pl.dormezo.mpp.ui.filter.property;

import java.util.Collection;
import java.util.Collections;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The property contains the text, optionally ignoring case.
 */
@ToString
@EqualsAndHashCode
public class StringPropertyFilter implements PropertyFilterable<String> {

    private final String property;
    private final String value;
    private final boolean ignoreCase;

    public StringPropertyFilter(String property, String value, boolean ignoreCase) {
        this.property = property;
        this.value = value;
        this.ignoreCase = ignoreCase;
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
        return Collections.singletonList((V) value);
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }
}
