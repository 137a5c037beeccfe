/*
 * Holds one Sonar report per UI and serves filtered, sorted and paged slices of its results to the
 * inspection grid. The report is built from the current profile code right after construction and
 * is rebuilt only when refreshReport is called. fetch and count both filter the cached result list
 * afresh on every call, so they agree on size when given the same filters. fetch then sorts its
 * filtered copy with comparators from InspectionComparatorFactory and cuts out the requested
 * window.
 */
package pl.dormezo.mpp.ui.mp.inspection;

import static pl.dormezo.mpp.ui.mp.inspection.InspectionView.PROPERTY_CODE;
import static pl.dormezo.mpp.ui.mp.inspection.InspectionView.PROPERTY_TYPE;

import com.google.common.collect.Lists;
import com.vaadin.data.provider.QuerySortOrder;
import com.vaadin.spring.annotation.UIScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.sonar.SonarReport;
import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;
import pl.dormezo.mpp.mp.service.sonar.SonarService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.filter.property.StringPropertyFilter;

@UIScope
@Service
class InspectionDataProvider {

    private static final Logger log = LoggerFactory.getLogger(InspectionDataProvider.class);

    private final SonarService sonarService;

    private final GuiStorage guiStorage;

    /**
     * Shared by fetch and count. Between calls to refreshReport, every call reads the same
     * results.
     */
    private transient SonarReport report;

    /**
     * Runs after injection, so report is set before the first fetch or count.
     */
    @PostConstruct
    private void initReport() {
        refreshReport();
    }

    void refreshReport() {
        report = sonarService.createReport(guiStorage.getCurrentProfileCode());
    }

    /**
     * Always returns a new list, so the sorting done in fetch never reorders the report's own
     * list.
     */
    private List<SonarReportResult> applyFilter(List<SonarReportResult> sonarReportsResults, Collection<PropertyFilterable<?>> filters) {
        List<SonarReportResult> result = new ArrayList<>();

        if (filters.isEmpty()) {
            result.addAll(sonarReportsResults);
        } else {
            // Null means no filter on that property. When several filters apply to one property,
            // the last one in iteration order wins.
            String code = null;
            String type = null;
            for (PropertyFilterable<?> filter : filters) {
                code = getFilterValue(filter, PROPERTY_CODE, code);
                type = getFilterValue(filter, PROPERTY_TYPE, type);
            }

            // An element is kept only if both checks pass. Filters on properties other than code
            // and type never set either value, so they have no effect.
            for (SonarReportResult element : sonarReportsResults) {
                if (isCodeFiltered(element, code) && isTypeFiltered(element, type)) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    private String getFilterValue(PropertyFilterable<?> filter, String property, String previousValue) {
        // Only string filters that apply to the property count. Any other filter leaves the
        // previous value in place.
        if (filter.appliesTo(property) && filter instanceof StringPropertyFilter) {
            return ((StringPropertyFilter) filter).getValue();
        }
        return previousValue;
    }

    private boolean isCodeFiltered(SonarReportResult element, String code) {
        if(StringUtils.isBlank(code)) {
            return true;
        }
        // Case-insensitive substring match: a filter of "ab" keeps the code "XABY".
        return element.getCode().toLowerCase().contains(code.toLowerCase());
    }

    private boolean isTypeFiltered(SonarReportResult element, String type) {
        if(StringUtils.isBlank(type)) {
            return true;
        }
        return element.getType().toLowerCase().contains(type.toLowerCase());
    }

    Collection<SonarReportResult> fetch(int offset, int batchSize, Collection<QuerySortOrder> sortOrders, Collection<PropertyFilterable<?>> filters) {
        log.trace("offset: {}, size: {}", offset, batchSize);

        // The offset must not exceed the filtered size; otherwise the clamped end falls below it
        // and subList throws.
        List<SonarReportResult> sonarReportResults = applyFilter(report.getSonarReportsResults(), filters);
        setSorting(sortOrders, sonarReportResults);
        return sonarReportResults.subList(offset, getReportResultsSublistEndIndex(offset, batchSize, sonarReportResults.size()));
    }

    /**
     * Each recognised order re-sorts the whole list. List sorting is stable, so the orders are
     * applied last to first and the first order in the collection decides the primary ordering.
     */
    private void setSorting(Collection<QuerySortOrder> sortOrders, List<SonarReportResult> sonarResults) {
        Lists.reverse(new ArrayList<>(sortOrders)).forEach(sortOrder -> {
            String sortedProperty = sortOrder.getSorted();
            InspectionComparatorFactory.create(sortedProperty, sortOrder.getDirection())
                    .ifPresent(sonarResults::sort);
        });
    }

    /**
     * Clamps the end to the list size: offset 40 and batch 30 on 50 results gives 50 rather than
     * 70.
     */
    private int getReportResultsSublistEndIndex(int offset, int batchSize, int reportResultsSize) {
        int offsetWithBatchSize = offset + batchSize;
        return offsetWithBatchSize > reportResultsSize ? reportResultsSize : offsetWithBatchSize;
    }

    /**
     * Filters the same cached list as fetch, so for the same filters this count matches the rows
     * that fetch can return.
     */
    Integer count(Collection<PropertyFilterable<?>> filters) {
        Collection<SonarReportResult> currentSubSet = applyFilter(report.getSonarReportsResults(), filters);
        return currentSubSet.size();
    }

    public InspectionDataProvider(SonarService sonarService, GuiStorage guiStorage) {
        this.sonarService = sonarService;
        this.guiStorage = guiStorage;
    }
}
