/*
 * Builds a comparator over FunctionDto for a grid sort property and a direction. create looks the
 * property up in a fixed map from property name to factory method, then applies the direction to
 * that factory. A property outside the map yields an empty Optional, so callers can skip sorts
 * this listing cannot perform. Each factory extracts one field of the DTO and orders it either
 * naturally or in reverse.
 */
package pl.dormezo.mpp.ui.mp.function.listing;

import com.google.common.collect.ImmutableMap;
import com.vaadin.shared.data.sort.SortDirection;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.ObjectUtils;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

class FunctionComparatorFactory {

	/**
	 * Immutable map with four keys, each a sortable property name of the grid, so a new sortable
	 * column needs an entry here.
	 */
	private static Map<String, Function<SortDirection, Comparator<FunctionDto>>> propertyToComparator = ImmutableMap.of(
			"name", FunctionComparatorFactory::createNameComparator
			, "lastChange", FunctionComparatorFactory::createLastChangeComparator
			, "type", FunctionComparatorFactory::createTypeComparator
			, "regionString", FunctionComparatorFactory::createRegionComparator);

	private FunctionComparatorFactory() {
		throw new UnsupportedOperationException();
	}

	static Optional<Comparator<FunctionDto>> create(String sortedProperty, SortDirection sortDirection) {
		if (propertyToComparator.containsKey(sortedProperty)) {
			return Optional.of(propertyToComparator.get(sortedProperty).apply(sortDirection));
		}
		return Optional.empty();
	}

	private static Comparator<FunctionDto> createTypeComparator(SortDirection sortDirection) {
		return Comparator.comparing(FunctionDto::getType,
				SortDirection.DESCENDING == sortDirection ? Comparator.reverseOrder() : Comparator.naturalOrder());
	}

	private static Comparator<FunctionDto> createRegionComparator(SortDirection sortDirection) {
		return Comparator.comparing(
				FunctionComparatorFactory::getRegionString,
				SortDirection.DESCENDING == sortDirection ? Comparator.<String>reverseOrder() : Comparator.<String>naturalOrder());
	}

	/**
	 * A missing region becomes the empty string, so functions without a region sort before all
	 * others in natural order and after them in reverse order.
	 */
	private static String getRegionString(FunctionDto dto) {
		return ObjectUtils.defaultIfNull(dto.getRegionString(), "");
	}

	private static Comparator<FunctionDto> createLastChangeComparator(SortDirection sortDirection) {
		return Comparator.comparing(FunctionDto::getLastUpdate,
				SortDirection.ASCENDING == sortDirection ? Comparator.<Date>reverseOrder() : Comparator.<Date>naturalOrder());
	}

	private static Comparator<FunctionDto> createNameComparator(SortDirection sortDirection) {
		return Comparator.comparing(FunctionDto::getName,
				SortDirection.DESCENDING == sortDirection ? Comparator.reverseOrder() : Comparator.naturalOrder());
	}
}
