/*
 * Package-private contract for fetching parameter entries that match global search criteria, from
 * current-view, historic or all entries; each query takes the same criteria, the likeSearch flag
 * and a query limit.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;

/** Finds parameter entries matching a global search. */
interface GlobalSearchParameterEntryService {

    Collection<ParameterEntryDto> findInCurrentViewEntries(GlobalSearchCriteria searchCriteria, boolean likeSearch, int queryLimit);

    Collection<ParameterEntryDto> findInHistoricEntries(GlobalSearchCriteria searchCriteria, boolean likeSearch, int queryLimit);

    Collection<ParameterEntryDto> findInAllEntries(GlobalSearchCriteria searchCriteria, boolean likeSearch, int queryLimit);
}
