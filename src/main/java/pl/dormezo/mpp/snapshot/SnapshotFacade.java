package pl.dormezo.mpp.snapshot;

import javax.validation.constraints.NotNull;

import java.util.concurrent.CompletableFuture;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;

public interface SnapshotFacade {
    /**
     * Exports selected elements.
     *
     * @param configuration   with selected elements to export. Each element can be configured with different configurer.
     * @param securityContext of current execution.
     * @param exportName      name of the exported file.
     * @param jobStopper      object used to cancel running export.
     * @return execution future
     */
    CompletableFuture<SnapshotExportResult> exportSnapshot(@NotNull SnapshotConfiguration configuration,
                                                           @NotNull SecurityContext securityContext,
                                                           @NotNull String exportName,
                                                           JobStopper jobStopper);

    /**
     * Imports selected elements.
     *
     * @param configuration          with selected elements to import. Each element can be configured with different configurer.
     * @param securityContext        of current execution.
     * @param technicalImportDirPath where technical files during import will be stored.
     * @param importFilePath         to working directory where import file will be extracted.
     * @return execution future
     */
    CompletableFuture<SnapshotImportResult> importSnapshot(@NotNull ImportConfiguration configuration,
                                                           @NotNull SecurityContext securityContext,
                                                           @NotNull String technicalImportDirPath,
                                                           @NotNull String importFilePath);
}
