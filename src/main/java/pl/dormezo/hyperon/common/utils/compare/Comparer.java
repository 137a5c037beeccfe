package pl.dormezo.hyperon.common.utils.compare;

import java.util.Arrays;
import java.util.List;

/**
 * Orders values by the position given in the constructor, the first being the smallest.
 */
public class Comparer<T> {

    private final List<T> order;

    @SafeVarargs
    public Comparer(T... orderFromMin) {
        this.order = Arrays.asList(orderFromMin);
    }

    /**
     * The value placed first in the order. Nulls and values outside the order are skipped; null when
     * no value is in the order.
     */
    @SafeVarargs
    public final T min(T... values) {
        T min = null;
        for (T value : values) {
            int idx = order.indexOf(value);
            if (idx >= 0 && (min == null || idx < order.indexOf(min))) {
                min = value;
            }
        }
        return min;
    }
}
