/*
 * Declares the custom data-access operations for parameter entries that ParameterEntryRepository
 * inherits alongside its CrudRepository methods, so callers reach both through one repository.
 * Reading is callback-driven: readRows and the batch forms of find return nothing and hand rows to
 * an IAfterReadRowsAction or FindRowsBatchAction. The paged find, the search-criteria find and the
 * three global searches return their results directly.
 */
package pl.dormezo.mpp.mp.dao.parameter.entry;

import io.oblevik.runtime.dao.external.ExternalStorageDao;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.parameter.FindRowsBatchAction;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;
import pl.dormezo.mpp.service.IntegerProgressListener;

interface ParameterEntryCustom {

    void save(int parameterId, List<ParameterEntry> parameterEntries);

    ParameterEntry get(int id, ParameterDto parameter);

    /**
     * The fullest readRows overload adds a progress notifier to the arguments of the shorter
     * overload below, while the third overload takes a ParameterEntryOrder instead.
     */
    void readRows(ParameterDto parameter, ParameterEntryTransformer parameterEntryTransformer, IntegerProgressListener.ProgressNotifier progressNotifier, IAfterReadRowsAction afterReadRowsAction, boolean runActionWithoutResolvingES);

    void readRows(ParameterDto parameter, ParameterEntryTransformer parameterEntryTransformer, IAfterReadRowsAction afterReadRowsAction, boolean runActionWithoutResolvingES);

    /**
     * The order argument wraps text that is either empty or a fragment beginning with " order by
     * ".
     */
    void readRows(ParameterDto parameter, ParameterEntryTransformer parameterEntryTransformer, ParameterEntryOrder order, IAfterReadRowsAction afterReadRowsAction, boolean runActionWithoutResolvingES);

    List<ParameterEntry> find(int parameterId, MatrixFilter filter, Pageable pageable);

    ParameterEntrySearchResult find(ParameterEntrySearchCriteria criteria);
    void find(ParameterDto parameter, ParameterEntrySearchCriteria criteria, FindRowsBatchAction batchAction);
    void find(ParameterDto parameter, ParameterEntrySearchCriteria criteria, IntegerProgressListener.ProgressNotifier progressNotifier, FindRowsBatchAction batchAction);

    void setup(ExternalStorageDao dao);

    void delete(List<Integer> ids);

    /**
     * The three global searches take the same criteria, like-search flag and maxRows, and each
     * returns DTOs rather than ParameterEntry entities.
     */
    Collection<ParameterEntryDto> findInCurrentView(GlobalSearchCriteria criteria, boolean likeSearch, int maxRows);

    Collection<ParameterEntryDto> findInHistoricEntries(GlobalSearchCriteria criteria, boolean likeSearch, int maxRows);

    Collection<ParameterEntryDto> findInAllEntries(GlobalSearchCriteria criteria, boolean likeSearch, int maxRows);
}
