/*
 * Collects every entry that a global search reports into a list, while the other callbacks only
 * log: category ends and the whole search's end at debug, reached limits at warn, errors at error.
 * The list is never cleared, so one instance keeps every entry it was given until it is discarded,
 * and getFoundEntries hands out a copy.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import pl.dormezo.mpp.mp.search.global.GlobalSearchListener;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

/**
 * Gathers the entries a global search finds for the snapshot import.
 */
@Slf4j
class SnapshotImportGlobalSearcherListener implements GlobalSearchListener {
    /**
     * The synchronized wrapper makes each add and the copy taken in getFoundEntries hold the
     * list's lock.
     */
    private final List<GlobalSearchEntry> foundEntries = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void entryFound(GlobalSearchEntry entry) {
        foundEntries.add(entry);
    }

    @Override
    public void categorySearchEnded(int globalSearchJobId, GlobalSearchCategory category, int foundEntriesCount) {
        log.debug("search:{} category:{} ended, found:{}", globalSearchJobId, category, foundEntriesCount);
    }

    @Override
    public void categorySearchReachedLimit(int globalSearchJobId, GlobalSearchCategory category, int limit) {
        log.warn("search:{} category:{} reached the limit:{}", globalSearchJobId, category, limit);
    }

    @Override
    public void categorySearchError(int globalSearchJobId, GlobalSearchCategory category, String errorMessage) {
        log.error("search:{} category:{} failed:{}", globalSearchJobId, category, errorMessage);
    }

    @Override
    public void globalSearchEnded(int globalSearchJobId) {
        log.debug("search:{} ended", globalSearchJobId);
    }

    @Override
    public void globalSearchError(String errorMessage) {
        log.error("search failed:{}", errorMessage);
    }

    List<GlobalSearchEntry> getFoundEntries() {
        // A copy taken at call time, so entries found later are not in it.
        return new ArrayList<>(foundEntries);
    }
}
