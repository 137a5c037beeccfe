/*
 * Turns a grid sort property name and direction into a comparator over ParameterDto. create looks
 * up a factory function by property name and applies it to the direction. Property names without
 * an entry give an empty Optional, so the caller can skip them. Entries exist for code, lastChange
 * and regionString. For code and region, DESCENDING selects reverse order and any other direction
 * selects natural order. For lastChange the mapping is inverted: ASCENDING selects reverse order
 * of getLastUpdate and any other direction selects natural order.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

import com.google.common.collect.ImmutableMap;
import com.vaadin.shared.data.sort.SortDirection;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.ObjectUtils;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

class ParameterComparatorFactory {

    /**
     * Keys are the grid's property identifiers; each value builds a comparator once a direction is
     * known.
     */
    private static Map<String, Function<SortDirection, Comparator<ParameterDto>>> propertyToComparator =
            ImmutableMap.of(
                    "code", ParameterComparatorFactory::createCodeComparator,
                    "lastChange", ParameterComparatorFactory::createLastChangeComparator,
                    "regionString", ParameterComparatorFactory::createRegionComparator);

    /**
     * Throwing here stops instantiation even through reflection, because the class offers only
     * static methods.
     */
    private ParameterComparatorFactory() {
        throw new UnsupportedOperationException();
    }

    static Optional<Comparator<ParameterDto>> create(String sortedProperty, SortDirection sortDirection) {

        // ImmutableMap.containsKey returns false for null, so a null property also yields an empty
        // Optional.
        if(!propertyToComparator.containsKey(sortedProperty)) {
            return Optional.empty();
        }

        return Optional.of(propertyToComparator.get(sortedProperty).apply(sortDirection));
    }

    private static Comparator<ParameterDto> createRegionComparator(SortDirection sortDirection) {

        // A null direction is treated like ascending here, because only DESCENDING selects
        // reverseOrder.
        return Comparator.comparing(
                ParameterComparatorFactory::getRegionString,
                SortDirection.DESCENDING == sortDirection ? Comparator.reverseOrder() : Comparator.naturalOrder()
        );
    }

    private static String getRegionString(ParameterDto dto) {
        // A null region becomes "", which keeps the natural string comparison from throwing and
        // places those parameters first in ascending order.
        return ObjectUtils.defaultIfNull(dto.getRegionString(), "");
    }

    private static Comparator<ParameterDto> createLastChangeComparator(SortDirection sortDirection) {
        // ASCENDING maps to reverseOrder here, so ascending lists the newest getLastUpdate values
        // first and descending lists the oldest first.
        return Comparator.comparing(
                ParameterDto::getLastUpdate,
                SortDirection.ASCENDING == sortDirection ? Comparator.reverseOrder() : Comparator.naturalOrder()
        );
    }

    private static Comparator<ParameterDto> createCodeComparator(SortDirection sortDirection) {

        // Same scheme as the region comparator, but compares getCode values directly with no null
        // substitution.
        return Comparator.comparing(ParameterDto::getCode,
                SortDirection.DESCENDING == sortDirection ? Comparator.reverseOrder() : Comparator.naturalOrder()
        );

    }


}
