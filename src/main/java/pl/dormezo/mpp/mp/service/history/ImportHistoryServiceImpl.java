/*
 * Stores and lists snapshot import history. prepareAndSave converts an import result into one
 * ImportHistory header plus its element rows. It saves the header first, then links each element
 * to the saved instance before saving all elements together. getAll maps every stored header into
 * a DTO whose job results the converter rebuilds from the stored record.
 */
package pl.dormezo.mpp.mp.service.history;

import javax.transaction.Transactional;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.history.ImportHistory;
import pl.dormezo.mpp.domain.history.ImportHistoryElement;
import pl.dormezo.mpp.mp.api.dto.history.ImportHistoryDto;
import pl.dormezo.mpp.mp.dao.history.ImportHistoryRepository;
import pl.dormezo.mpp.mp.service.converter.history.SnapshotImportResultConverter;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;

@Service
public class ImportHistoryServiceImpl implements ImportHistoryService {

    private static final Logger log = LoggerFactory.getLogger(ImportHistoryServiceImpl.class);

    private final ImportHistoryRepository importHistoryRepository;
    private final SnapshotImportResultConverter snapshotImportResultConverter;
    private final ImportHistoryElementService importHistoryElementService;

    public ImportHistoryServiceImpl(ImportHistoryRepository importHistoryRepository,
                                    ImportHistoryElementService importHistoryElementService) {
        this.importHistoryRepository = importHistoryRepository;
        this.importHistoryElementService = importHistoryElementService;
        // The converter is built directly here rather than taken from the Spring context.
        this.snapshotImportResultConverter = new SnapshotImportResultConverter();
    }

    /**
     * Loads every stored record, with no paging or filtering, and converts each one inside the
     * same transaction.
     */
    @Transactional
    @Override
    public List<ImportHistoryDto> getAll() {
        return importHistoryRepository.findAll().stream()
                .map(this::convertToDto).collect(Collectors.toList());
    }

    private ImportHistoryDto convertToDto(ImportHistory importHistory) {
        return new ImportHistoryDto(importHistory.getId(), importHistory.getFileName(), importHistory.isAutoCommit(),
                importHistory.getImportDate(), importHistory.getUsername(),
                importHistory.getStatus(), snapshotImportResultConverter.convertFromHistoryToJobResults(importHistory));
    }

    @Transactional
    @Override
    public void prepareAndSave(boolean isAutoCommitEnabled, String path, String message, SnapshotImportResult importResult) {
        ImportHistory importHistory = snapshotImportResultConverter.convertFromImportResult(importResult, isAutoCommitEnabled, path, message);
        // The instance returned by save is the one kept, so the elements below point at the
        // persisted header rather than the unsaved object.
        importHistory = importHistoryRepository.save(importHistory);

        List<ImportHistoryElement> elements = snapshotImportResultConverter.convert(importResult);
        for (ImportHistoryElement element : elements) {
            element.setImportHistory(importHistory);
        }
        // Elements are saved only after the header exists; with no elements the loop does nothing
        // and saveAll receives an empty list.
        importHistoryElementService.saveAll(elements);
    }
}
