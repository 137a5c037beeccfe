/*
 * Single-method callback taking a search result and profile code; lambdas can implement it.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

@FunctionalInterface
interface SnapshotCleaner {
    void deleteElements(SnapshotSearchResult elementsToBeRemoved, String currentProfileCode);
}
