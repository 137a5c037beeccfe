package pl.dormezo.mpp.snapshot.job.imp.postimport;

import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;

/**
 * Adds to the result of a snapshot import what was found after the jobs ended.
 */
public interface ResultEnricher<T> {

    void enrichResult(SnapshotImportResult result, T elementsForEnrichment);
}
