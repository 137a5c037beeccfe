/*
 * Serves one page of the function listing. It converts the UI filters into a FunctionFilter, puts
 * the grid's sort order onto that filter, asks MpService for the page for the given profile and
 * maps each FunctionDto to a FunctionListingDto row. count builds the filter the same way but
 * without sorting, so the total and the pages agree on which functions match.
 */
package pl.dormezo.mpp.ui.mp.function.listing;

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

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.service.search.OffsetPageRequest;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParamFunctionFilterBuilder;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.utils.DateUtil;

@Service
class FunctionDataProvider {

	private static final Logger log = LoggerFactory.getLogger(FunctionDataProvider.class);
	private final MpService mpService;

	Collection<FunctionListingDto> fetch(int offset, int batchSize, Collection<QuerySortOrder> sortOrders,
			Collection<PropertyFilterable<?>> filters, String profileCode) {
		log.trace("enter loadItems, no: {}, size: {}", offset, batchSize);
		// The filter is built before sorting is set, because the comparator is stored on this
		// filter object.
		FunctionFilter functionFilter = buildFunctionFilter(filters);
		setSorting(functionFilter, sortOrders);

		// offset and batchSize come straight from the grid's query and are wrapped as an
		// offset-based page request.
		List<FunctionDto> page = mpService.findFunctions(functionFilter,
				new OffsetPageRequest(offset, batchSize), profileCode);

		return page.stream()
				.map(dto -> {
					FunctionListingDto listingDto = new FunctionListingDto();
					listingDto.setId(dto.getId());
					listingDto.setHead(dto.isHead());
					// The function's name is shown as the row's code.
					listingDto.setCode(dto.getName());
					listingDto.setType(dto.getType());
					listingDto.setDetails(dto.getInfo());
					listingDto.setRegion(dto.getRegionString());
					// Tag objects are reduced to their names, keeping the order of getCategories.
					listingDto.setTags(dto.getCategories().stream()
							.map(TagDto::getName)
							.collect(Collectors.toCollection(LinkedList::new)));
					// The update date is stored twice: as a LocalDate, and as the text that
					// getLastChange returns.
					listingDto.setLastModified(convertToLocalDate(dto.getLastUpdate()));
					listingDto.setLastModifiedAsString(dto.getLastChange());
					return listingDto;
				})
				.collect(Collectors.toCollection(ArrayList::new));
	}

	private LocalDate convertToLocalDate(Date date) {
		// A java.sql.Date converts through its own toLocalDate, since that subclass throws on
		// toInstant; any other Date goes through DateUtil.
		if (date instanceof java.sql.Date) {
			return ((java.sql.Date) date).toLocalDate();
		}
		return DateUtil.convertToLocalDate(date);
	}

	private FunctionFilter buildFunctionFilter(Collection<PropertyFilterable<?>> filters) {
		return ParamFunctionFilterBuilder.buildFunctionFilter(filters);
	}

	/**
	 * Each order with a known property sets the comparator again, so the orders are applied last
	 * to first and the first recognised order wins. Orders on unknown properties are ignored.
	 */
	private void setSorting(FunctionFilter functionFilter, Collection<QuerySortOrder> sortOrders) {
		if (sortOrders.isEmpty()) {
			return;
		}
		// Lists.reverse needs a List, hence the copy. For orders [name ASC, type DESC], the type
		// comparator is set first and is then replaced by the name comparator, so the filter ends
		// with name ascending.
		Lists.reverse(new ArrayList<>(sortOrders)).forEach(order -> {
			String sortedProperty = order.getSorted();
			FunctionComparatorFactory.create(sortedProperty, order.getDirection())
					.ifPresent(functionFilter::setComparator);
		});
	}

	int count(Collection<PropertyFilterable<?>> filters, String profileCode) {
		return mpService.countFunctions(buildFunctionFilter(filters), profileCode);
	}

	public FunctionDataProvider(MpService mpService) {
		this.mpService = mpService;
	}
}
