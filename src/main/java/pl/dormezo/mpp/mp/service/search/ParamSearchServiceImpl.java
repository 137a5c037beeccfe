/*
 * Answers parameter searches in memory, following the same steps as the function search. It loads
 * the parameter view from the perspective provider and keeps the entries the filter accepts. When
 * the filter is session-controlled, an entry must also be among the published session keys. It
 * then sorts the entries and slices out a page. The session lookup is always made for the
 * PARAMETER element type. findAllSlaves scans the whole view of a profile for the slaves of one
 * master. The provider can be replaced after construction through its setter, so each call uses
 * whichever provider was set last.
 */
package pl.dormezo.mpp.mp.service.search;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.dao.SessionHelper;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.parameter.ParameterOrderSorter;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;

@Component
public class ParamSearchServiceImpl extends AbstractInMemorySearch implements ParamSearchService {

    /**
     * Not final, because setPerspectiveProvider may replace it after construction.
     */
    private PerspectiveProvider perspectiveProvider;
    private SessionHelper sessionHelper;

    @Override
    @LogExecutionTime
    public int count(ParamFilter filter, String profileCode) {
        List<ParameterDto> all = findAll(filter, profileCode);
        log.debug("leave count, cnt={}, filter={}", all.size(), filter);
        return all.size();
    }

    @Override
    @LogExecutionTime
    public List<ParameterDto> find(ParamFilter filter, Pageable page, String profileCode) {
        List<ParameterDto> all = findAll(filter, profileCode);
        Sort orders = page.getSort();
        // Without a requested sort, the filter's parameter-code comparator orders the list;
        // otherwise ParameterOrderSorter does. Both sort in place before the page is cut, so the
        // page follows one order across all matches.
        if (orders.isUnsorted()) {
            all.sort(filter.getParameterCodeComparator());
        } else {
            new ParameterOrderSorter(orders).sort(all);
        }
        List<ParameterDto> parametersPage = getPage(all, page);
        log.debug("leave find, size={}, filter={}", parametersPage.size(), filter);
        return parametersPage;
    }

    @Override
    @LogExecutionTime
    public List<ParameterDto> findAllByVersion(String profileCode, String regionCode, String version, ParamFilter filter) {
        List<ParameterDto> all = perspectiveProvider.getParameterViewByGivenProfileCode(regionCode, version, profileCode);
        List<ParameterDto> filtered = getSnapshotFiltered(filter, all);
        // Version snapshots are always sorted by name through ParameterByCodeComparator, whatever
        // ordering the filter defines.
        filtered.sort(new ParameterByCodeComparator());
        log.debug("leave find, size={}, filter={}", filtered.size(), filter);
        return filtered;
    }

    @Override
    @LogExecutionTime
    public List<ParameterDto> findAllSlaves(String masterName, String profileCode) {
        List<ParameterDto> viewParameters = perspectiveProvider.getParameterView(profileCode);
        List<ParameterDto> slaves = viewParameters.stream()
                .filter(parameterDto -> parameterDto.isSlave()
                        && masterName.equals(parameterDto.getMasterName()))
                .collect(Collectors.toList());
        log.debug("leave findAllSlaves, size={}", slaves.size());
        return slaves;
    }

    private List<ParameterDto> findAll(ParamFilter filter, String profileCode) {
        // Computed once before filtering. Null lets every parameter the filter accepts through,
        // and an empty set lets none through.
        Set<String> publishedItems = filter.isSessionControlled() ? getPublishedSessionElements(filter) : null;
        return perspectiveProvider.getParameterView(profileCode,
                param -> filter.accept(param)
                        && filterWithPublicationFilter(publishedItems, param));
    }

    private List<ParameterDto> getSnapshotFiltered(ParamFilter filter, List<ParameterDto> parameterDtoList) {
        Set<String> publishedItems = filter.isSessionControlled() ? getPublishedSessionElements(filter) : null;
        return parameterDtoList.stream()
                .filter(parameterDto -> filter.accept(parameterDto)
                        && filterWithPublicationFilter(publishedItems, parameterDto))
                .collect(Collectors.toList());
    }

    private Set<String> getPublishedSessionElements(ParamFilter filter) {
        // The element type is fixed to PARAMETER, while the dates and the included or excluded
        // user names still come from the filter.
        return sessionHelper.findPublishedSessionElements(
                new SimpleSessionFilter(MpElementType.PARAMETER)
                        .withDateFrom(filter.getLastUpdateFrom())
                        .withDateTo(filter.getLastUpdateTo())
                        .withPlusUsers(filter.getPlusLowercasedUserNames())
                        .withMinusUsers(filter.getMinusLowercasedUserNames()));
    }

    private boolean filterWithPublicationFilter(Set<String> publishedItems, ParameterDto parameterDto) {
        return publishedItems == null || publishedItems.contains(SessionHelper.key(parameterDto));
    }

    public void setPerspectiveProvider(PerspectiveProvider perspectiveProvider) {
        this.perspectiveProvider = perspectiveProvider;
    }

    public ParamSearchServiceImpl(PerspectiveProvider perspectiveProvider, SessionHelper sessionHelper) {
        this.perspectiveProvider = perspectiveProvider;
        this.sessionHelper = sessionHelper;
    }

    /**
     * Compares getName values in String natural order, so the ordering is case-sensitive and every
     * name must be non-null.
     */
    private static final class ParameterByCodeComparator implements Comparator<ParameterDto> {
        @Override
        public int compare(ParameterDto o1, ParameterDto o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
