package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.List;
import java.util.concurrent.ExecutionException;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;

/**
 * Snapshot search strategy definition
 */
@FunctionalInterface
interface SnapshotGlobalSearcher {
    /**
     * Search candidates for removal in snapshot and verify if they can be removed (are used in other elements).
     *
     * @param candidatesForRemoval candidates for removal
     * @return result of the global search for the candidates
     * @throws ExecutionException   if was problem during global search execution
     * @throws InterruptedException if global search was interrupted
     */
    SnapshotSearchResult searchUsagesOf(List<Parameterisable> candidatesForRemoval, SnapshotImportConfigurationReader reader, String snapshotJobId) throws ExecutionException, InterruptedException;
}
