/*
 * Callback contract for a global search: found entries arrive one at a time, and reports are
 * tagged with job id and category for each category's end, limit or error, plus a job-wide end or
 * failure.
 */
package pl.dormezo.mpp.mp.search.global;

import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

/** Told of the entries and the progress of a global search job. */
public interface GlobalSearchListener {

    void entryFound(GlobalSearchEntry entry);

    void categorySearchEnded(int globalSearchJobId, GlobalSearchCategory category, int foundEntriesCount);

    void categorySearchReachedLimit(int globalSearchJobId, GlobalSearchCategory category, int limit);

    void categorySearchError(int globalSearchJobId, GlobalSearchCategory category, String errorMessage);

    void globalSearchEnded(int globalSearchJobId);

    /**
     * Carries only a message, with no job id or category.
     */
    void globalSearchError(String errorMessage);
}
