/*
 * Spring service that changes a parameter's entries through four public methods: update, delete,
 * insert and truncate. When the values holder carries the delete flag, update removes the matching
 * rows. Otherwise it needs the key and value levels together to cover every level index, and then
 * it deletes the matching rows and inserts rebuilt full rows. A partial update throws. Delete
 * chooses whether external storage rows are removed, based on the parameter's level kinds, and
 * lets the entry repository drive a DeleteRowsBufferAction over the batches it finds. Delete,
 * insert and truncate each finish by stamping the parameter as modified with the current time.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.crud.impl;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.dao.es.ExternalStorageRepository;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.ParameterEntryCrudService;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteriaFilter;

@Service
public class ParameterEntryCrudServiceImpl implements ParameterEntryCrudService {

    private static final Logger log = LoggerFactory.getLogger(ParameterEntryCrudServiceImpl.class);
    private ParameterEntryRepository entryRepository;
    private ExternalStorageRepository externalStorageRepository;
    private ParameterJdbcDao parameterJdbcDao;
    private ParameterManager parameterManager;
    private MpCrudService2 mpCrudService;

    @Autowired
    public ParameterEntryCrudServiceImpl(ParameterEntryRepository entryRepository,
                                         ExternalStorageRepository storageRepository,
                                         ParameterJdbcDao parameterJdbcDao,
                                         MpCrudService2 mpCrudService,
                                         ParameterManager parameterManager) {
        this.entryRepository = entryRepository;
        this.externalStorageRepository = storageRepository;
        this.parameterJdbcDao = parameterJdbcDao;
        this.mpCrudService = mpCrudService;
        this.parameterManager = parameterManager;
    }

    @Override
    @Transactional
    public ParameterEntryUpdateResult update(ParameterEntryModificationCriteria updateCriteria, ParameterEntryUpdateValuesHolder valuesHolder) {
        assertNotNullUpdateArguments(updateCriteria, valuesHolder);
        if(log.isDebugEnabled()){
            log.debug("criteria for entry update:{}, values:{}", updateCriteria, valuesHolder);
        }
        // The values holder sets this flag when it got no values. All matching rows are then
        // removed and nothing is inserted.
        if (valuesHolder.isDelete()) {
            int deleted = delete(new ParameterEntrySearchCriteria(updateCriteria, true, true));
            return new ParameterEntryUpdateResult().withDeleted(deleted);
        }
        int parameterLevelsCount = updateCriteria.getParameterLevelsCount();
        ParameterDto parameter = getParameter(updateCriteria.getPid());
        // Example: four levels, key ids {0,1} and value ids {2,3} give the union {0,1,2,3}, so the
        // whole row is replaced. With value ids {2} the union has size 3, and the else branch
        // throws.
        if (isFullRowUpdate(parameterLevelsCount, updateCriteria.getLevelsIds(), valuesHolder.getEntryLevelIds())) {
            // The update is a delete followed by an insert. Delete stamps the parameter as
            // modified, and the insert adds no second stamp.
            int deleted = delete(new ParameterEntrySearchCriteria(updateCriteria, true, true));
            int inserted = addEntries(parameter.getId(), createFullEntryRow(updateCriteria, valuesHolder));
            return new ParameterEntryUpdateResult().withDeleted(deleted).withInserted(inserted);
        } else {
            throw new NotImplementedException("partial row update not implemented yet");
        }
    }

    private void assertNotNullUpdateArguments(ParameterEntryModificationCriteria updateCriteria, ParameterEntryUpdateValuesHolder valuesHolder) {
        assertNotNullModificationCriteria(updateCriteria);
        assertNotNullValuesHolder(valuesHolder);
    }

    private ParameterDto getParameter(int pid) {
        return parameterManager.getParameterFromCache(pid);
    }

    /**
     * A set of exactly levelsNumber elements that contains every index 0..levelsNumber-1 can only
     * be that range, so stray ids such as negatives make the check fail. With zero levels and
     * empty sets it returns true.
     */
    private boolean isFullRowUpdate(int levelsNumber, Set<Integer> keyLevelIds, Set<Integer> valueLevelIds) {
        final Set<Integer> sum = new HashSet<>(keyLevelIds);
        sum.addAll(valueLevelIds);
        return sum.size() == levelsNumber && hasAllLevelIds(levelsNumber, sum);
    }

    private boolean hasAllLevelIds(int levelsNumber, Set<Integer> levelIds) {
        for (int i = 0; i < levelsNumber; i++) {
            if (!levelIds.contains(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one full row per value entry in the holder. Every row gets the same key values from
     * the criteria. Example: three levels, key {0} with value "A", and value rows [x,y] and [p,q]
     * give [A,x,y] and [A,p,q].
     */
    private List<String[]> createFullEntryRow(ParameterEntryModificationCriteria updateCriteria, ParameterEntryUpdateValuesHolder valuesHolder) {
        final int rowsCount = valuesHolder.getEntriesCount();
        final List<String[]> fullRows = new ArrayList<>(rowsCount);
        final Set<Integer> keyLevelsIds = updateCriteria.getLevelsIds();
        final int levelsCount = updateCriteria.getParameterLevelsCount();
        if(log.isTraceEnabled()){
            log.trace("creating full entry Row, keyLevelIds:{}, valueLevelIds:{}, levelsCount:{}", keyLevelsIds, valuesHolder.getEntryLevelIds(), levelsCount);
        }

        for (int i = 0; i < rowsCount; i++) {
            String[] row = new String[levelsCount];
            for (int j = 0; j < levelsCount; j++) {
                // Key levels take precedence: an index that is both a key level and a value level
                // gets the criteria's key value.
                String value = keyLevelsIds.contains(j) ? updateCriteria.getKeyValue(j) : valuesHolder.getValue(i, j);
                if(log.isTraceEnabled()) {
                    log.trace("adding value:{} for entry number{}, levelIndex:{}", value, i, j);
                }
                row[j] = value;
            }
            if(log.isDebugEnabled()){
                log.debug("adding row to update:{}", Arrays.toString(row));
            }
            fullRows.add(row);
        }
        return fullRows;
    }

    /**
     * The reported count is the number of rows submitted, not anything returned by addRows.
     */
    private int addEntries(int parameterId, List<String[]> rows) {
        mpCrudService.addRows(parameterId, rows);
        return rows.size();
    }

    @Override
    @Transactional
    public int delete(ParameterEntrySearchCriteria deleteCriteria) {
        assertNotNullDeleteCriteria(deleteCriteria);
        ParameterDto parameter = getParameter(deleteCriteria.getPid());
        DeleteRowsBufferAction deleteAction;
        // Parameters with basic levels and no external storage delete only entry rows. Any other
        // parameter has external values stripped from the criteria before the search, and the
        // external storage ids of matched entries are deleted too.
        if (hasOnlyBasicLevels(parameter)) {
            deleteAction = new DeleteRowsBufferAction(entryRepository, deleteCriteria);
            entryRepository.find(parameter, deleteCriteria, deleteAction);
        } else {
            ParameterEntrySearchCriteriaFilter searchCriteriaFilter = new ParameterEntrySearchCriteriaFilter(parameter);
            deleteAction = new DeleteRowsBufferAction(entryRepository, externalStorageRepository, deleteCriteria);
            entryRepository.find(parameter, searchCriteriaFilter.filterExternalValues(deleteCriteria), deleteAction);
        }
        // The parameter is stamped as modified even when nothing matched and zero rows were
        // deleted.
        this.parameterJdbcDao.markParameterAsModified(getCurrentTimeInMillis(), deleteCriteria.getPid());
        // The total summed over every batch the repository passed to the action.
        return deleteAction.getDeleteCount();
    }

    private void assertNotNullDeleteCriteria(ParameterEntrySearchCriteria deleteCriteria) {
        if (deleteCriteria == null) {
            throw new OblevikRuntimeException("delete criteria cannot be null!");
        }
    }

    private boolean hasOnlyBasicLevels(ParameterDto parameter) {
        return parameter.hasBasicLevels() && !parameter.hasExternalStorage();
    }

    @Override
    @Transactional
    public int insert(int parameterId, Collection<String[]> entries) {
        // Only null is rejected. An empty collection is accepted, adds no rows, still stamps the
        // parameter and returns 0.
        assertNotNullEntriesCollection(entries);
        log.debug("inserting {} entries for parameterId:{}, entries:{}", entries.size(), parameterId, entries);
        // Copied into a list for addRows. The return value is the size of the input, not a count
        // reported back by storage.
        mpCrudService.addRows(parameterId, new ArrayList<>(entries));
        parameterJdbcDao.markParameterAsModified(getCurrentTimeInMillis(), parameterId);
        log.debug("inserted {} entries for parameterId:{}", entries.size(), parameterId);
        return entries.size();
    }

    private void assertNotNullEntriesCollection(Collection<String[]> entries) {
        if (entries == null) {
            throw new OblevikRuntimeException("entries collection cannot be null!");
        }
    }

    @Override
    @Transactional
    public void truncate(int parameterId) {
        log.debug("truncating parameterId:{}", parameterId);
        // Unlike delete, no count is returned, and no criteria or level checks apply.
        mpCrudService.truncateRows(parameterId);
        parameterJdbcDao.markParameterAsModified(getCurrentTimeInMillis(), parameterId);
        log.debug("parameterId:{} truncated", parameterId);
    }

    private void assertNotNullModificationCriteria(ParameterEntryModificationCriteria criteria) {
        if (criteria == null) {
            throw new OblevikRuntimeException("modification criteria cannot be null!");
        }
    }

    private void assertNotNullValuesHolder(ParameterEntryUpdateValuesHolder valuesHolder) {
        if (valuesHolder == null) {
            throw new OblevikRuntimeException("values holder cannot be null!");
        }
    }

    private long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }
}
