package pl.dormezo.mpp.ui.filter.property;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The property contains the text, optionally ignoring case. It is an equal filter too, so the
 * readers of equal filters (matrix column filters, the functions' type filter) take its text.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class StringPropertyFilter extends EqualPropertyFilter<String> {

    private final boolean ignoreCase;

    public StringPropertyFilter(String property, String value, boolean ignoreCase) {
        super(property, value);
        this.ignoreCase = ignoreCase;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }
}
