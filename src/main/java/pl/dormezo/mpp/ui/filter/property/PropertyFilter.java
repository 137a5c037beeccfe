package pl.dormezo.mpp.ui.filter.property;

/**
 * Filter of a grid column by the value chosen in its filter component (combo box, date, ...).
 */
public class PropertyFilter<T> extends EqualPropertyFilter<T> {

    public PropertyFilter(String property, T value) {
        super(property, value);
    }
}
