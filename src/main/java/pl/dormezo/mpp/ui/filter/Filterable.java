package pl.dormezo.mpp.ui.filter;

/**
 * Something that filters by a value. The value's type is chosen by the reader.
 */
public interface Filterable {

    <V> V getValue();
}
