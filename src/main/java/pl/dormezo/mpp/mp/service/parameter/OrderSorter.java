/*
 * Base for sorters that reorder lists of Parameterisable DTOs in place, with a shared helper that
 * turns one Sort property into a null-tolerant comparator.
 */
package pl.dormezo.mpp.mp.service.parameter;

import java.util.Comparator;
import java.util.List;

import org.springframework.data.domain.Sort;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;

public abstract class OrderSorter <T extends Parameterisable>{

    protected final Comparator NOOP_COMPARATOR = (obj1, obj2) -> 0;

    abstract void sort(List<T> dtos);

    /**
     * Uses the first order that names the property. Ascending gives natural order with nulls
     * first, descending gives reverse order with nulls last, and a missing property gives the
     * all-equal comparator. The raw casts mean key values must be Comparable, or sorting throws
     * ClassCastException.
     */
    protected <R> Comparator<R> getOrder(Sort orders, String property) {
        return orders.stream()
                .filter(order -> order.getProperty().equals(property))
                .findFirst()
                .map(order -> {
                    if (order.isAscending()) {
                        return Comparator.<R>nullsFirst((Comparator) Comparator.naturalOrder());
                    } else {
                        return Comparator.<R>nullsLast((Comparator) Comparator.reverseOrder());
                    }
                })
                .orElse(NOOP_COMPARATOR);
    }
}
