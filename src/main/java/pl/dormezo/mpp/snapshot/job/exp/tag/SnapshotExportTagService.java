package pl.dormezo.mpp.snapshot.job.exp.tag;

import java.nio.file.Path;

/**
 * Writes all active tags to a snapshot.
 */
@FunctionalInterface
public interface SnapshotExportTagService {

    Path process(Path rootPath);
}
