package pl.dormezo.mpp.snapshot.job.imp.postimport;

import javax.validation.constraints.NotNull;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;

/**
 * On import, some import files may get removed.
 *
 * <br><br>
 * Before removing these functions and parameters, it should be verified if there
 * is not any other element using them, beside previously removed ones.
 * <p>
 * Usages of these elements should be searched in whole database, and if any other elements
 * using them aren't found (except previous ones), it is possible to remove them securely.
 * <p>
 * {@link SnapshotGlobalSearcher} and {@link SnapshotCleaner} are providing such functionality.
 * <p>
 * One thing rest. How to know what elements should be searched for usages and then removed.
 *
 * This service should provide that data, and it is responsibility of implementation to do that.
 *
 * Various things may have impact on final result about these elements, like:
 * * import job configuration
 * * import job results
 */
@FunctionalInterface
public interface CleaningDataProvider {

    /**
     * Returns the functions and parameters that become removal candidates after this import. They
     * are only candidates: their usages are searched before anything is marked for deletion. A
     * null or empty list ends post-import processing.
     */
    List<Parameterisable> findElementsForRemoval(
        @NotNull ImportConfiguration configuration,
        @NotNull SnapshotImportResult snapshotImportResult);

}
