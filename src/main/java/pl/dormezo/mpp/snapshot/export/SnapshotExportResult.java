/*
 * Immutable export outcome that can be built only through its two factory methods, which fix the
 * status to OK or ERROR.
 */
package pl.dormezo.mpp.snapshot.export;

import java.nio.file.Path;

import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.imports.GeneralImportStatus;

/**
 * Outcome of a snapshot export: the zip made, or the reason there is none.
 */
@Getter
@ToString
public class SnapshotExportResult {
    private final GeneralImportStatus status;
    private final String message;
    /**
     * Always null for failedExport; successfulExport stores whatever path it is given.
     */
    private final Path snapshotZipPath;

    /**
     * Private, so OK and ERROR are the only statuses an instance can hold.
     */
    private SnapshotExportResult(GeneralImportStatus status, String message, Path snapshotZipPath) {
        this.status = status;
        this.message = message;
        this.snapshotZipPath = snapshotZipPath;
    }

    public static SnapshotExportResult successfulExport(String message, Path snapshotZipPath) {
        return new SnapshotExportResult(GeneralImportStatus.OK, message, snapshotZipPath);
    }

    public static SnapshotExportResult failedExport(String message) {
        return new SnapshotExportResult(GeneralImportStatus.ERROR, message, null);
    }

    /**
     * True only for OK, so any result from failedExport gives false.
     */
    public boolean isExportSuccessful() {
        return status == GeneralImportStatus.OK;
    }
}
