package pl.dormezo.mpp.snapshot.job.exp.profile;

import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

/**
 * Writes the profiles, their regions and versions (and the context when asked) to a snapshot.
 */
public interface SnapshotExportProfileService {

    void withContext(boolean context);

    Path process(Path rootPath, ElementConfiguration elementConfiguration);
}
