/*
 * Contract for listing stored snapshot import records and for saving the result of one import as a
 * new record.
 */
package pl.dormezo.mpp.mp.service.history;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.history.ImportHistoryDto;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;

public interface ImportHistoryService {
    List<ImportHistoryDto> getAll();
    void prepareAndSave(boolean isAutoCommitEnabled, String path, String message, SnapshotImportResult importResult);
}
