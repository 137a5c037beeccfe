/*
 * Sorts function DTOs in place according to a Spring Data Sort. The orders are applied in
 * sequence, so the first order is the primary key and later ones only break ties. The constructor
 * builds one comparator per supported property, taking direction and null placement from
 * OrderSorter.getOrder, and sort chains them in the order the Sort lists them.
 */
package pl.dormezo.mpp.mp.service.parameter;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.springframework.data.domain.Sort;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

public class FunctionOrderSorter extends OrderSorter<FunctionDto> {

    private final Sort orders;

    private final Comparator<FunctionDto> nameComparator;
    private final Comparator<FunctionDto> typeComparator;
    private final Comparator<FunctionDto> lastUpdateComparator;

    public FunctionOrderSorter(final Sort orders) {
        // A Sort with no orders throws here, so sort never runs with only the all-equal starting
        // comparator.
        final boolean ordersAreDefined = orders.isEmpty();
        if (ordersAreDefined) {
            throw new OblevikRuntimeException("Order list should have at least 1 order element");
        }

        this.orders = orders;

        // The "code" property sorts by name.
        this.nameComparator = Comparator.comparing(FunctionDto::getName, getOrder(orders, Property.CODE.value));
        this.typeComparator = Comparator.comparing(FunctionDto::getType, getOrder(orders, Property.TYPE.value));
        this.lastUpdateComparator = Comparator.comparing(FunctionDto::getLastUpdate, getOrder(orders, Property.LAST_UPDATE.value));
    }

    @Override
    public void sort(List<FunctionDto> dtos) {
        dtos.sort(combineComparators());
    }

    private Comparator<FunctionDto> combineComparators() {
        // Example: orders [type ascending, lastUpdate descending] give NOOP, then type with nulls
        // first, then lastUpdate reversed with nulls last.
        return orders.stream()
                .map(this::getComparator)
                .reduce(NOOP_COMPARATOR, Comparator::thenComparing);
    }

    private Comparator<FunctionDto> getComparator(Sort.Order order) {
        Comparator<FunctionDto> comparator;
        // A property name outside the enum makes Property.by throw NoSuchElementException before
        // any case is chosen.
        switch (Property.by(order.getProperty())) {
            case CODE -> comparator = nameComparator;
            case TYPE -> comparator = typeComparator;
            case LAST_UPDATE -> comparator = lastUpdateComparator;
            default -> throw new IllegalArgumentException();
        }
        return comparator;
    }

    private enum Property {
        CODE("code"),
        TYPE("type"),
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
