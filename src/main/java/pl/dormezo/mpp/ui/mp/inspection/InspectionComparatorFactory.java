/*
 * Builds comparators that sort Sonar report results by a grid column id. A fixed map ties each of
 * four sortable column ids to a method that compares one getter's value. Ascending uses natural
 * order and any other direction uses reversed order. create looks up the id and returns empty for
 * an unmapped id, so callers can simply skip that sort order.
 */
package pl.dormezo.mpp.ui.mp.inspection;

import static pl.dormezo.mpp.ui.mp.inspection.InspectionView.PROPERTY_CODE;
import static pl.dormezo.mpp.ui.mp.inspection.InspectionView.PROPERTY_COUNT;
import static pl.dormezo.mpp.ui.mp.inspection.InspectionView.PROPERTY_STATUS;
import static pl.dormezo.mpp.ui.mp.inspection.InspectionView.PROPERTY_TYPE;

import com.google.common.collect.ImmutableMap;
import com.vaadin.shared.data.sort.SortDirection;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;

class InspectionComparatorFactory {

    /**
     * Keyed by the column ids that InspectionView declares. An id that is absent here produces no
     * comparator and so never changes the order.
     */
    private static Map<String, Function<SortDirection, Comparator<SonarReportResult>>> propertyToComparator = ImmutableMap.of(
            PROPERTY_TYPE, InspectionComparatorFactory::createTypeComparator,
            PROPERTY_CODE, InspectionComparatorFactory::createCodeComparator,
            PROPERTY_COUNT, InspectionComparatorFactory::createCountComparator,
            PROPERTY_STATUS, InspectionComparatorFactory::createStatusComparator
    );

    /**
     * Throwing here means the class is used only through its static methods, even if reflection
     * reaches the constructor.
     */
    private InspectionComparatorFactory() {
        throw new UnsupportedOperationException();
    }

    static Optional<Comparator<SonarReportResult>> create(String sortedProperty, SortDirection sortDirection) {
        // Checking the key first keeps an unknown or null property id from reaching apply on a
        // missing map entry.
        if (propertyToComparator.containsKey(sortedProperty)) {
            return Optional.of(propertyToComparator.get(sortedProperty).apply(sortDirection));
        }
        return Optional.empty();
    }

    private static Comparator<SonarReportResult> createStatusComparator(SortDirection sortDirection) {
        // Any direction other than ASCENDING, including null, gives descending order. Natural
        // order needs the status type to be Comparable, and it throws if a result's status is
        // null.
        return Comparator.comparing(SonarReportResult::getStatus,
                SortDirection.ASCENDING == sortDirection ? Comparator.naturalOrder() : Comparator.reverseOrder());
    }

    private static Comparator<SonarReportResult> createCountComparator(SortDirection sortDirection) {
        return Comparator.comparing(SonarReportResult::getIssuesCount,
                SortDirection.ASCENDING == sortDirection ? Comparator.naturalOrder() : Comparator.reverseOrder());
    }

    private static Comparator<SonarReportResult> createCodeComparator(SortDirection sortDirection) {
        return Comparator.comparing(SonarReportResult::getCode,
                SortDirection.ASCENDING == sortDirection ? Comparator.naturalOrder() : Comparator.reverseOrder());
    }

    private static Comparator<SonarReportResult> createTypeComparator(SortDirection sortDirection) {
        return Comparator.comparing(SonarReportResult::getType,
                SortDirection.ASCENDING == sortDirection ? Comparator.naturalOrder() : Comparator.reverseOrder());
    }
}
