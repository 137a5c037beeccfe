/*
 * Supplies the parameter listing grid with one page of rows and a total count. fetch converts the
 * grid's filters into a ParamFilter and attaches a comparator built from the grid's sort orders.
 * It then asks MpService for the page at the given offset and size within the profile, and maps
 * each ParameterDto into a ParameterListingDto. count builds its ParamFilter with the same
 * builder, so the total and the pages are computed from the same filter criteria. count does not
 * apply sorting.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

import com.google.common.collect.Lists;
import com.vaadin.data.provider.QuerySortOrder;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.search.OffsetPageRequest;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParamFunctionFilterBuilder;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.utils.DateUtil;

@Service
class ParameterDataProvider {

    private static final Logger log = LoggerFactory.getLogger(ParameterDataProvider.class);
    private final MpService mpService;

    /**
     * Returns a mutable ArrayList in the order the service returned it; offset and batchSize go
     * unchanged into an OffsetPageRequest.
     */
    Collection<ParameterListingDto> fetch(int offset, int batchSize, Collection<QuerySortOrder> sortOrders, Collection<PropertyFilterable<?>> filters, String profileCode){

        log.trace("enter loadItems, no: {}, size: {}", offset, batchSize);

        ParamFilter paramFilter = buildParamFilter(filters);
        // Sorting is attached to the filter before the query because the comparator travels to the
        // service inside the filter.
        setSorting(paramFilter, sortOrders);

        List<ParameterDto> dtos = mpService.findParameters(paramFilter, new OffsetPageRequest(offset, batchSize), profileCode);

        return dtos.stream()
                .map(dto -> {
                    ParameterListingDto listingDto = new ParameterListingDto();
                    listingDto.setId(dto.getId());
                    listingDto.setHead(dto.isHead());
                    listingDto.setCode(dto.getCode());
                    listingDto.setRegion(dto.getRegionString());
                    // Tag names and input level labels are copied in their original order into new
                    // LinkedLists, so the listing row does not share the DTO's collections.
                    listingDto.setTags(dto.getCategories()
                                .stream()
                                .map(TagDto::getName)
                                .collect(Collectors.toCollection(LinkedList::new)));
                    listingDto.setInputLevels(dto.getInputLevels()
                                .stream()
                                .map(ParameterLevelDto::getLabel)
                                .collect(Collectors.toCollection(LinkedList::new))
                                    );
                    // Two sources feed the date columns: the LocalDate comes from getLastUpdate
                    // and the display string comes from getLastChange.
                    listingDto.setLastModified(convertToLocalDate(dto.getLastUpdate()));
                    listingDto.setLastModifiedAsString(dto.getLastChange());
                    return listingDto;
                })
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * A java.sql.Date is converted with its own toLocalDate, because its toInstant throws
     * UnsupportedOperationException; other dates go through DateUtil.
     */
    private LocalDate convertToLocalDate(Date date) {

        if (date instanceof java.sql.Date) {
            return ((java.sql.Date) date).toLocalDate();
        }
        return DateUtil.convertToLocalDate(date);
    }

    /**
     * With no sort orders the filter keeps its default order. Orders for properties without a
     * comparator are skipped. Each order sets the comparator again, so the orders are applied last
     * to first and the first recognised order wins.
     */
    private void setSorting(ParamFilter paramFilter, Collection<QuerySortOrder> sortOrders) {

        if (sortOrders.isEmpty()) {
            return;
        }

    	// The orders are copied into a list so they can be reversed. For example, [code ASC,
    	// lastChange DESC] is processed as lastChange, then code, which leaves code ascending as
    	// the comparator.
    	Lists.reverse(new ArrayList<>(sortOrders)).forEach(order -> {
            String sortedProperty = order.getSorted();
            ParameterComparatorFactory
                    .create(sortedProperty, order.getDirection())
                    .ifPresent(paramFilter::setComparator);
        });

    }

    /**
     * Builds a fresh filter without sorting, since order does not affect the number of matching
     * parameters.
     */
    Integer count(Collection<PropertyFilterable<?>> filters, String profileCode) {
        return mpService.countParameters(buildParamFilter(filters), profileCode);
    }

    private ParamFilter buildParamFilter(Collection<PropertyFilterable<?>> filters) {
        return ParamFunctionFilterBuilder.buildParamFilter(filters);
    }

    /**
     * MpService is supplied through constructor injection when Spring creates this service.
     */
    public ParameterDataProvider(MpService mpService) {
        this.mpService = mpService;
    }
}
