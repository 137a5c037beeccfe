package pl.dormezo.mpp.ui.administration.snapshot.imports;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

/**
 * Tells which import results are shown as invalid: those with a warning or an error.
 */
public class SnapshotImportStatusChecker {

    public boolean isInvalidImportResult(ImportResult result) {
        GeneralImportStatus status = result.getImportStatus();
        return status == GeneralImportStatus.WARNING || status == GeneralImportStatus.ERROR;
    }

    public boolean isNonNullInvalidImportResult(ImportResult result) {
        return result != null && isInvalidImportResult(result);
    }
}
