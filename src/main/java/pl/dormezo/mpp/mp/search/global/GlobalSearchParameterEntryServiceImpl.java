/*
 * Runs parameter-entry searches in three scopes through the repository: current view, historic and
 * all entries. In the current-view and all-entries scopes, when the criteria carry a work session
 * id, head records of parameters also held in that session are dropped. Every result then has its
 * external storage references resolved in place before it is returned. Historic results are never
 * filtered by session.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
class GlobalSearchParameterEntryServiceImpl implements GlobalSearchParameterEntryService {

    private ParameterEntryRepository entryRepository;
    private ParamCacheManager pcm;
    private WorkSessionService workSessionService;
    private GlobalSearchExternalStorageResolver externalStorageResolver;

    @Autowired
    GlobalSearchParameterEntryServiceImpl(ParameterEntryRepository entryRepository, ParamCacheManager pcm,
                                          WorkSessionService workSessionService,
                                          GlobalSearchExternalStorageResolver externalStorageResolver) {
        this.entryRepository = entryRepository;
        this.pcm = pcm;
        this.workSessionService = workSessionService;
        this.externalStorageResolver = externalStorageResolver;
    }

    /**
     * The session filter runs after the repository returns, so rows it drops make the result
     * smaller than what the repository produced.
     */
    @Override
    public Collection<ParameterEntryDto> findInCurrentViewEntries(GlobalSearchCriteria searchCriteria,
                                                                  boolean likeSearch, int queryLimit) {
        Collection<ParameterEntryDto> entries = entryRepository.findInCurrentView(searchCriteria, likeSearch, queryLimit);
        // A null work session id means there is no session copy to prefer, so every row is kept.
        return resolveExternalCells(searchCriteria.getWorkSessionId() == null ?
                entries : filterDuplicatedParameters(entries, searchCriteria.getWorkSessionId()));
    }

    @Override
    public Collection<ParameterEntryDto> findInHistoricEntries(GlobalSearchCriteria searchCriteria,
                                                               boolean likeSearch, int queryLimit) {
        return resolveExternalCells(entryRepository.findInHistoricEntries(searchCriteria, likeSearch, queryLimit));
    }

    @Override
    public Collection<ParameterEntryDto> findInAllEntries(GlobalSearchCriteria searchCriteria,
                                                          boolean likeSearch, int queryLimit) {
        Collection<ParameterEntryDto> allEntries = entryRepository.findInAllEntries(searchCriteria, likeSearch, queryLimit);
        return resolveExternalCells(searchCriteria.getWorkSessionId() == null ?
                allEntries : filterDuplicatedParameters(allEntries, searchCriteria.getWorkSessionId()));
    }

    /**
     * The resolver changes the rows in place, so the same collection is returned unchanged in
     * size.
     */
    private Collection<ParameterEntryDto> resolveExternalCells(Collection<ParameterEntryDto> entries) {
        externalStorageResolver.resolveExternalCells(entries);
        return entries;
    }

    /*
     * A parameter that was added to the work session can also be found in the head perspective,
     * giving two records of the same parameter. This method removes the head records of such
     * parameters and leaves the record that belongs to the work session.
     */
    private Collection<ParameterEntryDto> filterDuplicatedParameters(Collection<ParameterEntryDto> entries, int workSessionId) {
        // Rows are removed through the iterator, so the repository's collection is edited in place
        // and must support removal. For example, with session parameter code X, a head row of X is
        // dropped while a non-head row of X stays.
        Set<String> parameterCodesInSession = getParameterCodesInSession(workSessionId);
        Iterator<ParameterEntryDto> iterator = entries.iterator();
        while (iterator.hasNext()) {
            ParameterEntryDto parameterEntry = iterator.next();
            // Each entry's parameter must be found in the cache, since getCode is called on the
            // result directly.
            ParameterDto parameter = pcm.get(parameterEntry.getParameterId());
            // Rows whose parameter is not head are kept even when the code is in the session.
            if (parameterCodesInSession.contains(parameter.getCode()) && parameter.isHead()) {
                iterator.remove();
            }
        }
        return entries;
    }

    /**
     * Only elements of type PARAMETER count. The codes go into a set, so duplicate elements
     * collapse.
     */
    private Set<String> getParameterCodesInSession(int workSessionId) {
        WorkSession workSession = workSessionService.get(workSessionId);
        Set<String> parameterCodes = new HashSet<>();
        for (WorkSessionElement sessionElement : workSession.getElements()) {
            if (MpElementType.PARAMETER.equals(sessionElement.getElementType())) {
                parameterCodes.add(sessionElement.getElementCode());
            }
        }
        return parameterCodes;
    }
}
