/*
 * Imports parameter rows that are already held in memory. Each row is padded or cut to the
 * parameter's level count, type-checked, and buffered. Every 2000 accepted rows the buffer is
 * handed to the import helper and progress is reported. The digest is built from one hash per row,
 * taken in the collection's iteration order.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import pl.dormezo.mpp.utils.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.dictionary.Dictionary;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.imports.parameter.ImportHelper;
import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.helper.ParamSha1Helper;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.utils.validation.ParameterEntryValidator;

/**
 * Executor inmplementation that read rows from passed {@linkplain Collection} dto one row at a time
 * and puts it into a buffer.
 * When the buffer reaches 2000 entries it will be passed to
 * {@linkplain ImportHelper#importEntries(ParameterDto, List)} methoid.
 */
@Slf4j
public class PreFetchedParameterEntriesImportExecutor implements ImportParameterEntriesExecutor {

    @SuppressWarnings("squid:S2386")
    private static final int BUFFER_SIZE = 2000;

    private final Collection<String[]> entries;
    private final IntegerProgressListener progressListener;
    private final ImportHelper importHelper;
    private final ParameterEntryImportResult entryImportResult;
    private final Set<Dictionary> dictionaries;


    public PreFetchedParameterEntriesImportExecutor(
            ImportHelper importHelper,
            Collection<String[]> entries,
            IntegerProgressListener progressListener,
            Set<Dictionary> dictionaries) {
        this.entries = Collections.unmodifiableCollection(entries);
        this.progressListener = progressListener;
        this.importHelper = importHelper;
        // The result is sized from the number of incoming rows, and errors are keyed by the row's
        // zero-based position in the collection.
        entryImportResult = new ParameterEntryImportResult(entries.size());
        this.dictionaries = dictionaries;
    }

    @Override
    public ParameterEntryImportResult getResult() {
        return entryImportResult;
    }

    @Override
    public String getEntriesDigest() {
        // Each row gets its own hash first, and the matrix hash is then built from that list. The
        // same rows in a different iteration order can therefore give a different digest.
        List<String> shaStore = new ArrayList<>(entries.size());
        for (String[] row : entries) {
            shaStore.add(ParamSha1Helper.getRowSha1(row));
        }
        return ParamSha1Helper.getMatrixSha1(shaStore);
    }

    @Override
    public void importEntries(int pid) {
        int totalEntriesCount = entries.size();
        StopWatch watch = new StopWatch();
        watch.start();

        ParameterDto parameter = importHelper.getParameterDefinition(pid);
        log.debug(
                "importing {} entries for parameter:{}#{}",
                totalEntriesCount,
                parameter.getCode(),
                pid);

        ParameterEntryValidator validator = new ParameterEntryValidator(parameter, dictionaries);

        List<ParameterEntry> buffer = new ArrayList<>();
        int currentRow = 0;
        // Every kept row is padded or truncated to this length, so the validator's column index i
        // always stays within the parameter's levels.
        int expectedColCount = parameter.getLevelCount();

        for (String[] entry : entries) {
            // A result of zero means the row has nothing to import, and the row is skipped without
            // an error.
            int filledRow = EntryHelper.rightTrimLength(entry, expectedColCount);
            if (filledRow > 0 && entry.length != expectedColCount) {
                // Arrays.copyOf pads missing trailing cells with null or drops extra ones. For
                // example, a row of 2 cells for a 3-level parameter becomes {a, b, null}.
                entry = Arrays.copyOf(entry, expectedColCount);
            }
            if (filledRow > 0 && !isEmpty(entry)) {
                // An exception thrown by the checks below is caught and stored as this row's
                // error. The loop then stops checking the row's remaining cells.
                try {
                    for (int i = 0; i < entry.length; i++) {
                        validator.isValidType(entry[i], i);
                        if (!parameter.isCacheable()) {
                            if (!validator.isValidNonMemoryIndexAttribute(entry[i], i)) {
                                // Only non-cacheable parameters get this extra per-cell check. A
                                // row can collect one message per offending cell.
                                entryImportResult.addError(currentRow, Messages.message("parametrization.parameters.import.error.nonMemory.illegalDontCareSymbolCellValue", currentRow));
                            }
                        }
                    }
                } catch (Exception e) {
                    entryImportResult.addError(currentRow, Messages.message("common.row", currentRow) + ": " + e.getMessage());
                }
                // A row that got any error above is left out of the buffer and does not count as a
                // positive result.
                if (!entryImportResult.containsErrors(currentRow)) {
                    buffer.add(new ParameterEntry(entry));
                    entryImportResult.addPositiveImportResult();
                    if (buffer.size() >= BUFFER_SIZE) {
                        importEntriesFromBuffer(parameter, buffer, currentRow, totalEntriesCount);
                    }
                }
            }
            // The counter moves on for skipped, blank and failed rows too, so error indexes always
            // match positions in the collection.
            currentRow++;
        }

        if (!buffer.isEmpty()) {
            // The last partial batch reports progress as the full total, so the listener ends at
            // totalEntriesCount out of totalEntriesCount.
            importEntriesFromBuffer(parameter, buffer, totalEntriesCount, totalEntriesCount);
        }

        watch.stop();
        log.debug("entries for parameter:{}#{} imported, time:{}",
                parameter.getCode(), pid, watch.getTotalTimeSeconds());
    }


    private void importEntriesFromBuffer(ParameterDto parameter, List<ParameterEntry> buffer, int currentRow, int totalEntriesCount) {
        // The helper imports the whole batch before progress is reported. Clearing the buffer
        // afterwards lets the caller keep filling the same list.
        importHelper.importEntries(parameter, buffer);
        progressListener.nextStep(currentRow, totalEntriesCount);
        buffer.clear();
    }

    /**
     * Returns true when every cell is null or "", and also for a zero-length row. A cell holding
     * only spaces counts as filled.
     */
    private boolean isEmpty(String[] row) {
        for (String cell : row) {
            if (!StringUtils.isEmpty(cell)) {
                return false;
            }
        }
        return true;
    }
}
