/*
 * Batch callback for deleting parameter entries. For each batch the repository passes to
 * rowsFoundAction, it checks every entry's normalized level values against the search criteria
 * again and deletes the ids of the entries that match. When built with an external storage
 * repository, it also deletes the external storage ids mapped to those entries. It adds each
 * batch's deleted entry count to a running total, which the caller reads through getDeleteCount
 * after the find call ends.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.crud.impl;

import com.google.common.collect.Multimap;

import io.oblevik.runtime.helper.MpHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.dao.es.ExternalStorageRepository;
import pl.dormezo.mpp.mp.dao.parameter.FindRowsBatchAction;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;

class DeleteRowsBufferAction implements FindRowsBatchAction {

    private ParameterEntryRepository entryRepository;
    private ExternalStorageRepository externalStorageRepository;
    private ParameterEntrySearchCriteria entrySearchCriteria;
    private final MpHelper helper;
    /**
     * Running total across all batches and never reset, so each delete operation needs a fresh
     * instance.
     */
    private int deleteCount;


    DeleteRowsBufferAction(ParameterEntryRepository entryRepository, ParameterEntrySearchCriteria entrySearchCriteria) {
        this.entryRepository = entryRepository;
        this.entrySearchCriteria = entrySearchCriteria;
        this.helper = new MpHelper();
    }

    /**
     * Use this constructor when the entries also own rows in external storage that must be removed
     * with them.
     */
    DeleteRowsBufferAction(ParameterEntryRepository entryRepository, ExternalStorageRepository externalStorageRepository, ParameterEntrySearchCriteria entrySearchCriteria) {
        this(entryRepository, entrySearchCriteria);
        this.externalStorageRepository = externalStorageRepository;
    }

    @Override
    @Transactional
    public void rowsFoundAction(List<ParameterEntry> entries, Multimap<Integer, Integer> entryExternalStorageIdMapping) {
        IdsWrapper idsWrapper = extractIdsFromEntries(entries, entryExternalStorageIdMapping);
        entryRepository.delete(idsWrapper.entriesIds);
        // Null when the two-argument constructor was used; then only entry rows are deleted.
        if(externalStorageRepository != null) {
            externalStorageRepository.delete(idsWrapper.externalStorageIds);
        }
        // Counts only deleted entries, never the external storage ids removed with them.
        deleteCount+= idsWrapper.entriesIds.size();
    }

    private IdsWrapper extractIdsFromEntries(List<ParameterEntry> entries, Multimap<Integer, Integer> entryExternalStorageIdMapping) {
        List<Integer> entriesIds = new ArrayList<>(entries.size());
        List<Integer> externalStorageIds = new ArrayList<>();
        for (ParameterEntry entry : entries) {
            String[] row = helper.normalize(entry.getLevelValues());
            // Entries in the batch whose normalized row fails the criteria are left untouched.
            if (entrySearchCriteria.matches(row)) {
                entriesIds.add(entry.getId());
                // Guava's Multimap.get returns an empty collection for an absent key, so an entry
                // with no mapping adds nothing; an entry 7 mapped to 12 and 13 adds both ids.
                externalStorageIds.addAll(entryExternalStorageIdMapping.get(entry.getId()));
            }
        }
        return new IdsWrapper(entriesIds, externalStorageIds);
    }

    private class IdsWrapper {
        List<Integer> entriesIds;
        List<Integer> externalStorageIds;

        IdsWrapper(List<Integer> entriesIds, List<Integer> externalStorageIds) {
            this.entriesIds = entriesIds;
            this.externalStorageIds = externalStorageIds;
        }
    }

    int getDeleteCount() {
        return deleteCount;
    }
}
