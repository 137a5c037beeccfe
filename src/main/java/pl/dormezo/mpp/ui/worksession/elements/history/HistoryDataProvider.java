/*
 * Serves paged, newest-first history rows for one work-session element, and their total count, to
 * a filterable UI. Both fetch and count read the element code and type from the equality filters
 * on "code" and "type" and pass them to SessionElementHistoryProvider. fetch then stamps each
 * returned row with that code.
 */
package pl.dormezo.mpp.ui.worksession.elements.history;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto;
import pl.dormezo.mpp.mp.service.search.OffsetPageRequest;
import pl.dormezo.mpp.ui.filter.Filterable;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

@Service
@RequiredArgsConstructor
public class HistoryDataProvider {

  private static final Logger log = LoggerFactory.getLogger(HistoryDataProvider.class);

  private final SessionElementHistoryProvider elementHistoryProvider;

  public Stream<WorkSessionElementHistoryDto> fetch(
      int offset, int size, Collection<PropertyFilterable<?>> filters) {
    log.debug("laodItems: offset={}, size={}", offset, size);
    final String elementCode = getCode(filters);
    final MpElementType type = getType(filters);
    // Rows are sorted descending by operationDate, so offset 0 with size 20 gives the 20 newest
    // entries.
    final List<WorkSessionElementHistoryDto> historyElements =
        elementHistoryProvider.findHistoryOfElement(
            elementCode,
            type,
            new OffsetPageRequest(offset, size, Sort.Direction.DESC, "operationDate"));
    // Every row gets the code taken from the filters, which is null when no code filter is
    // present.
    historyElements.forEach(
        element -> {
          element.setElementCode(elementCode);
        });
    return historyElements.stream();
  }

  /**
   * Uses the same filters as fetch but no paging, so the total covers every row the paged fetch
   * can reach; the provider's long result is narrowed to int.
   */
  public int count(Collection<PropertyFilterable<?>> filters) {
    final String elementCode = getCode(filters);
    final MpElementType type = getType(filters);
    return (int) elementHistoryProvider.countHistoryOfElement(elementCode, type);
  }

  /**
   * Takes the first EqualPropertyFilter that applies to "type" and converts its value with
   * MpElementType.valueOf, which throws IllegalArgumentException for a name that is not a
   * constant. With no such filter it returns null, and that null is passed on unchanged.
   */
  private MpElementType getType(Collection<PropertyFilterable<?>> filters) {
    final Optional<MpElementType> value =
        filters
            .stream()
            .filter(
                filter ->
                    filter.appliesTo("type")
                        && filter instanceof EqualPropertyFilter)
            .map(filter -> MpElementType.valueOf(filter.getValue()))
            .findFirst();
    return value.orElse(null);
  }

  /**
   * Same lookup as getType but for "code", returning the raw filter value cast to String, or null.
   */
  private String getCode(Collection<PropertyFilterable<?>> filters) {
    final Optional<?> value =
        filters
            .stream()
            .filter(
                filter ->
                    filter.appliesTo("code")
                        && filter instanceof EqualPropertyFilter)
            .map(Filterable::getValue)
            .findFirst();
    return (String) value.orElse(null);
  }
}
