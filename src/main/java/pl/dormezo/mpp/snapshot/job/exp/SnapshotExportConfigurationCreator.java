package pl.dormezo.mpp.snapshot.job.exp;

import javax.validation.constraints.NotNull;

import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;

/**
 * Strategy is for writing the config.
 * Do not have to be general for all cases.
 */
@FunctionalInterface
public interface SnapshotExportConfigurationCreator {
    /**
     * Method is not fail-safe,
     * - implementations can fail - caller should manage
     * - callers can pass {@code null}s as arguments, but it's their problem to check before, and sure implementations should fail then.
     * @param snapshotDirectory snapshot directory (root) within which config file will be created.
     * @param configuration configuration write to file.
     * @return path to created configuration file.
     */
    Path createConfigurationFileFor(@NotNull Path snapshotDirectory,
                                    @NotNull SnapshotConfiguration configuration);
}
