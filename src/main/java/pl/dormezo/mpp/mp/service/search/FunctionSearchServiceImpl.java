/*
 * Answers function searches in memory. It asks the perspective provider for the function view of a
 * profile, or of a given region and version. It keeps the entries that pass the filter and, for
 * session-controlled filters, whose key is in the set of published session keys. It then sorts the
 * result and cuts out a page. count and find each rebuild and filter the full list, so a count
 * followed by a find repeats the work. The only state is the two collaborators passed to the
 * constructor.
 */
package pl.dormezo.mpp.mp.service.search;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.SessionHelper;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionFilter;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.service.parameter.FunctionOrderSorter;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;

@Component
public class FunctionSearchServiceImpl extends AbstractInMemorySearch implements FunctionSearchService {

    private final PerspectiveProvider perspectiveProvider;
    private final SessionHelper sessionHelper;

    @Override
    public int count(FunctionFilter filter, String profileCode) {
        long t = System.currentTimeMillis();
        List<FunctionDto> all = findAll(filter, profileCode);
        log.debug("leave count, cnt={}, time={}, filter={}", all.size(), System.currentTimeMillis() - t, filter);
        return all.size();
    }

    @Override
    public List<FunctionDto> find(FunctionFilter filter, Pageable page, String profileCode) {
        long t = System.currentTimeMillis();
        List<FunctionDto> all = findAll(filter, profileCode);
        Sort orders = page.getSort();
        // An unsorted page falls back to the filter's own comparator, and any requested sort goes
        // to FunctionOrderSorter. Both sort the list in place, so the list returned by findAll
        // must be mutable.
        if (orders.isUnsorted()) {
            all.sort(filter.getComparator());
        } else {
            new FunctionOrderSorter(orders).sort(all);
        }
        // Sorting covers the whole filtered list before paging, so every page is a slice of one
        // global order.
        List<FunctionDto> result = getPage(all, page);
        log.debug("leave find, size={}, time={}, filter={}", result.size(), System.currentTimeMillis() - t, filter);
        return result;
    }

    @Override
    public List<FunctionDto> findAllByVersion(String profileCode, String regionCode, String version, FunctionFilter filter) {
        long t = System.currentTimeMillis();
        List<FunctionDto> all = perspectiveProvider.getFunctionViewByGivenProfileCode(regionCode, version, profileCode);
        List<FunctionDto> filtered = getSnapshotFiltered(filter, all);
        // Version results are always ordered by name rather than by the filter's comparator. Every
        // name must be non-null for this comparator.
        filtered.sort(Comparator.comparing(FunctionDto::getName));
        log.debug("leave find, size={}, time={}, filter={}", filtered.size(), System.currentTimeMillis() - t, filter);
        return filtered;
    }

    private List<FunctionDto> findAll(FunctionFilter filter, String profileCode) {
        // The published set is fetched once per search, not once per element. Null means there is
        // no publication restriction, while an empty set rejects every element.
        Set<String> publishedItems = filter.isSessionControlled() ? getPublishedSessionElements(filter) : null;
        return perspectiveProvider.getFunctionView(profileCode,
                dto -> filter.accept(dto)
                        && filterWithPublicationFilter(publishedItems, dto));
    }

    private List<FunctionDto> getSnapshotFiltered(FunctionFilter filter, List<FunctionDto> functionDtoList) {
        Set<String> publishedItems = filter.isSessionControlled() ? getPublishedSessionElements(filter) : null;
        return functionDtoList.stream()
                .filter(functionDto -> filter.accept(functionDto)
                        && filterWithPublicationFilter(publishedItems, functionDto))
                .collect(Collectors.toList());
    }

    private Set<String> getPublishedSessionElements(FunctionFilter filter) {
        // Each session criterion comes from the filter: its element type, its last-update date
        // range, and the lowercased user names to include and exclude.
        return sessionHelper.findPublishedSessionElements(
                new SimpleSessionFilter(filter.getMpElementType())
                        .withDateFrom(filter.getLastUpdateFrom())
                        .withDateTo(filter.getLastUpdateTo())
                        .withPlusUsers(filter.getPlusLowercasedUserNames())
                        .withMinusUsers(filter.getMinusLowercasedUserNames()));
    }

    private boolean filterWithPublicationFilter(Set<String> publishedItems, FunctionDto functionDto) {
        return publishedItems == null || publishedItems.contains(SessionHelper.key(functionDto));
    }

    public FunctionSearchServiceImpl(PerspectiveProvider perspectiveProvider, SessionHelper sessionHelper) {
        this.perspectiveProvider = perspectiveProvider;
        this.sessionHelper = sessionHelper;
    }

}
