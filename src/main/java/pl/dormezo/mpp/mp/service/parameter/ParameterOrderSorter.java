/*
 * Sorts parameter DTOs in place by the orders of a Spring Data Sort, applied in sequence so the
 * first order decides and later ones only break ties. Per-property comparators are built once in
 * the constructor, with direction and null placement from OrderSorter.getOrder. Sort then chains
 * them in the Sort's own order.
 */
package pl.dormezo.mpp.mp.service.parameter;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.springframework.data.domain.Sort;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public class ParameterOrderSorter extends OrderSorter<ParameterDto> {

    private final Sort orders;

    private final Comparator<ParameterDto> codeComparator;
    private final Comparator<ParameterDto> regionCodeComparator;
    private final Comparator<ParameterDto> lastUpdateComparator;

    public ParameterOrderSorter(final Sort orders) {
        final boolean ordersAreDefined = orders.isEmpty();
        // An empty Sort throws here, so every sorter has at least one real comparator.
        if (ordersAreDefined) {
            throw new OblevikRuntimeException("Order list should have at least 1 order element");
        }

        this.orders = orders;

        // The "code" property compares names, and "region" compares region codes.
        this.codeComparator = Comparator.comparing(ParameterDto::getName, getOrder(orders, Property.CODE.value));
        this.regionCodeComparator = Comparator.comparing(ParameterDto::getRegionCode, getOrder(orders, Property.REGION.value));
        this.lastUpdateComparator = Comparator.comparing(ParameterDto::getLastUpdate, getOrder(orders, Property.LAST_UPDATE.value));
    }

    @Override
    public void sort(List<ParameterDto> dtos) {
        dtos.sort(combineComparators());
    }

    private Comparator<ParameterDto> combineComparators() {
        // Example: orders [region ascending, code descending] compare region codes with nulls
        // first, then compare parameters in the same region by name in reverse with nulls last.
        return orders.stream()
                .map(this::getComparator)
                .reduce(NOOP_COMPARATOR, Comparator::thenComparing);
    }

    private Comparator<ParameterDto> getComparator(Sort.Order order) {
        Comparator<ParameterDto> comparator;
        // Unknown property names throw NoSuchElementException from Property.by, at sort time
        // rather than at construction.
        switch (Property.by(order.getProperty())) {
            case CODE -> comparator = codeComparator;
            case REGION -> comparator = regionCodeComparator;
            case LAST_UPDATE -> comparator = lastUpdateComparator;
            default -> throw new IllegalArgumentException();
        }
        return comparator;
    }

    private enum Property {
        CODE("code"),
        REGION("region"),
        LAST_UPDATE("lastUpdate");

        public final String value;

        public static Property by(String value) {
            return Arrays.stream(Property.values()).filter(property -> property.value.equals(value)).findFirst().orElseThrow();
        }

        Property(String value) {
            this.value = value;
        }
    }
}
