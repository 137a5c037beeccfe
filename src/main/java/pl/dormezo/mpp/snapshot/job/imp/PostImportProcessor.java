/*
 * Callback run after a snapshot import, given its configuration, result and path. Implementations
 * may throw ExecutionException or InterruptedException.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import javax.validation.constraints.NotNull;

import java.util.concurrent.ExecutionException;

import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;

@FunctionalInterface
public interface PostImportProcessor {

    void afterImport(@NotNull ImportConfiguration importConfig, @NotNull SnapshotImportResult importResult, @NotNull String path) throws ExecutionException, InterruptedException;

}
