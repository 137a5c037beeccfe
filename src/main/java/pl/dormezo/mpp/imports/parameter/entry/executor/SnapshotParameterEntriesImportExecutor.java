/*
 * Imports parameter rows from a semicolon-separated matrix file. Line one of the file holds the
 * matrix path and line two a header of level codes. The header must match the parameter's levels
 * by count and by order, and a mismatch aborts the import. Each data row is then decoded,
 * validated and trimmed, and accepted rows are sent in batches of 2000 to a thread pool.
 * importEntries waits on every submitted future and stores the summed batch sizes. The futures
 * live in the shared tasks list, which is emptied when each call ends, so calls on one instance
 * must not overlap. The digest reads the file again on its own and hashes only the data rows.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import pl.dormezo.mpp.utils.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.helper.ParamSha1Helper;
import pl.dormezo.mpp.threadpool.OblevikThreadPool;
import pl.dormezo.mpp.utils.Sha1Encryption;
import pl.dormezo.mpp.utils.validation.ParameterEntryValidator;

@Slf4j
public class SnapshotParameterEntriesImportExecutor implements ImportParameterEntriesExecutor {

    @SuppressWarnings({"squid:S2386", "squid:S3008"})
    private static final int BUFFER_SIZE = 2000;
    private static final String CELL_SEPARATOR = ";";
    @SuppressWarnings({"squid:S2386", "squid:S3010"})
    private static final Pattern CELL_SEPARATOR_PATTERN = Pattern.compile(CELL_SEPARATOR);

    @SuppressWarnings({"squid:S2386", "squid:S3008"})
    private static final int HEADER_ID = 0;

    private final SnapshotExecutorUtil executorUtil;
    private final ParameterEntryImportResult entryImportResult;
    private final Path parameterMatrixPath;
    private final ParameterEntryValidator validator;
    private final OblevikThreadPool oblevikThreadPool;
    /**
     * Filled by importEntriesFromBuffer and read at the end of importEntries, so it holds the
     * batches of the current import only.
     */
    private final List<Future<Integer>> tasks = new ArrayList<>();

    public SnapshotParameterEntriesImportExecutor(
            SnapshotExecutorUtil snapshotExecutorUtil,
            Path parameterMatrixPath,
            ParameterEntryValidator validator,
            OblevikThreadPool oblevikThreadPool) {
        this.executorUtil = snapshotExecutorUtil;
        this.parameterMatrixPath = parameterMatrixPath;
        this.validator = validator;
        this.oblevikThreadPool = oblevikThreadPool;
        // Errors and counts build up over the whole import in this one result object.
        entryImportResult = new ParameterEntryImportResult(GeneralImportStatus.OK);
    }

    @Override
    public ParameterEntryImportResult getResult() {
        return entryImportResult;
    }

    @Override
    public String getEntriesDigest() {
        return calculateMatrixSha1(parameterMatrixPath);
    }

    private String calculateMatrixSha1(Path parameterMatrixPath) {
        List<String> shaStore = calculateSha1ForAllRows(parameterMatrixPath);
        String matrixSha1 = ParamSha1Helper.getMatrixSha1(shaStore);
        log.debug("Parameter matrix from file: {} has SHA1 key: {}", parameterMatrixPath, matrixSha1);

        return matrixSha1;
    }

    private List<String> calculateSha1ForAllRows(Path parameterMatrixPath) {
        List<String> shaStore = new ArrayList<>();
        try (BufferedReader reader = executorUtil.newBufferedReader(parameterMatrixPath)) {
            log.debug("Starting generation SHA1 key for parameter matrix:{}", parameterMatrixPath);

            MessageDigest digest = Sha1Encryption.getMessageDigest();
            // Omit first two lines in pricing parameters import.
            // First line with path to matrix, second line with header of cells
            // Only cells with values are important to generate SHA1 key
            reader.readLine();
            reader.readLine();
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                // The limit of -1 keeps trailing empty cells, so "a;b;" hashes as three cells, not
                // two.
                String[] splitted = CELL_SEPARATOR_PATTERN.split(currentLine,-1);
                // Rows are decoded but not trimmed before hashing.
                shaStore.add(Sha1Encryption.encrypt(executorUtil.decode(splitted), digest));
            }
            log.debug("Generation the SHA1 Key for parameter matrix:{} ended", parameterMatrixPath);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new HyperonException(e.getMessage(), e);
        }
        return shaStore;
    }

    @Override
    public void importEntries(int pid) {
        ParameterDto parameterDto = executorUtil.getParameterDefinition(pid);
        try (BufferedReader reader = executorUtil.newBufferedReader(parameterMatrixPath)) {
            // Rows are submitted to the pool while the file is read. The reader is closed only
            // after all futures below have been waited on.
            importEntries(parameterDto, reader);

            int totalEntryCount = 0;
            for (Future<Integer> future : tasks) {
                // get() blocks until the batch finishes. A batch that threw surfaces as
                // ExecutionException and is rethrown as HyperonException.
                totalEntryCount += future.get();
            }
            log.debug("totalEntryCount entries imported: {} - [{}]", totalEntryCount, parameterDto.getCode());
            // This counts rows that the batches actually imported. addPositiveImportResult, by
            // contrast, counted rows as they were accepted.
            entryImportResult.setEntriesImported(totalEntryCount);
        } catch (IOException | InterruptedException | ExecutionException e) {
            throw new HyperonException(e.getMessage(), e);
        } finally {
            // Emptying the list ensures that a later call on this executor does not wait on or
            // count earlier futures again.
            tasks.clear();
        }
    }

    private void importEntries(ParameterDto parameterDto, BufferedReader reader) throws IOException {
        int lineNumber = HEADER_ID + 3;
        List<ParameterEntry> buffer = new ArrayList<>(BUFFER_SIZE);

        // Omit first line in pricing parameters import. First line contains path to matrix
        reader.readLine();
        // The header is null when the file has fewer than two lines. In that case header
        // validation does nothing and no rows are read.
        String header = reader.readLine();
        validateMatrixAndParameterLevels(header, parameterDto);

        String currentLine;
        while ((currentLine = reader.readLine()) != null) {
            validateAndImportRows(parameterDto, lineNumber, buffer, currentLine);
            lineNumber++;
        }

        if (!buffer.isEmpty()) {
            importEntriesFromBuffer(parameterDto, buffer);
        }
    }

    private void validateAndImportRows(ParameterDto parameterDto, int index, List<ParameterEntry> buffer, String line) {
        // With -1, trailing empty cells stay, so a row's cell count reflects every separator.
        String[] entry = executorUtil.decode(line.split(CELL_SEPARATOR, -1));
        if (validateRow(entry, parameterDto, validator, index)) {
            // Values are trimmed only after the row passes validation, so the checks see the
            // decoded, untrimmed cells.
            EntryHelper.trimEntryValues(entry);
            buffer.add(new ParameterEntry(entry));

            // A flush happens exactly when the buffer reaches 2000, since every flush empties it.
            // The remainder is flushed after the read loop.
            if (buffer.size() == BUFFER_SIZE) {
                importEntriesFromBuffer(parameterDto, buffer);
            }
            entryImportResult.addPositiveImportResult();
        }
    }

    private void importEntriesFromBuffer(ParameterDto parameter, List<ParameterEntry> buffer) {
        // The task gets its own copy because the shared buffer is cleared and refilled at once
        // while the task may still be running on another thread.
        // SnapshotExecutorUtil.importEntries later empties only that copy.
        List<ParameterEntry> copy = new ArrayList<>(buffer);
        int size = copy.size();
        Future<Integer> task = oblevikThreadPool.submit(() -> {

            executorUtil.importEntries(parameter, copy);
            return size;
        });
        tasks.add(task);

        buffer.clear();

    }

    private void validateMatrixAndParameterLevels(String header, ParameterDto parameterDto) {
        List<ParameterLevelDto> allLevels = parameterDto.getAllLevels();
        if (header != null) {
            // Without a limit, split drops trailing empty names, so "A;B;" counts as two columns.
            String[] columnsNames = header.split(CELL_SEPARATOR);

            if (parameterDto.getLevelCount() != columnsNames.length) {
                String message = Messages.message(
                        "parametrization.parameters.import.error.matrix.header.diffNumberOfCells",
                        parameterMatrixPath,
                        header,
                        columnsNames.length,
                        allLevels,
                        allLevels.size());
                entryImportResult.addError(HEADER_ID, message);
                log.error("matrix and parameter have a different number of cells, matrixlevels {} matrix number of cells: {}, parameter levels: {}, parameter number of cells: {}. File path: {}",
                        header,
                        columnsNames.length,
                        allLevels,
                        allLevels.size(),
                        parameterMatrixPath);
                throw new HyperonException(message);
            } else {
                for (int i = 0; i < columnsNames.length; i++) {
                    // Names must match the level codes in the same positions. For example, header
                    // "B;A" for levels A, B fails at column 0.
                    if (!columnsNames[i].equals(allLevels.get(i).getCode())) {
                        String message = Messages.message(
                                "parametrization.parameters.import.error.matrix.header.incompatibleLevelNames",
                                parameterMatrixPath,
                                columnsNames[i],
                                allLevels.get(i).getCode());
                        entryImportResult.addError(HEADER_ID, message);
                        log.error("matrix and parameter have incompatible names of levels, matrix levels: {}, parameter levels: {}. File path: {}",
                                columnsNames[i],
                                allLevels.get(i).getCode(),
                                parameterMatrixPath);
                        throw new HyperonException(message);
                    }
                }
            }
        }
    }

    /**
     * Stops at the first failure and records exactly one error per bad row, keyed by its file line
     * number. For example, line "a;b" for a 3-level parameter fails the cell count, and types are
     * not checked.
     */
    private boolean validateRow(String[] entry, ParameterDto parameterDto, ParameterEntryValidator validator, int index) {
        List<ParameterLevelDto> levels = parameterDto.getAllLevels();
        if (entry.length != parameterDto.getLevelCount()) {
            String message = Messages.message(
                    "parametrization.parameters.import.error.diffNumberOfCells", index, parameterMatrixPath, entry.length, levels.size());
            entryImportResult.addError(index, message);
            log.error("row number: {} and parameter have a different number of cells: row = {}, parameter = {}. File path: {}",
                    index,
                    entry.length,
                    levels.size(),
                    parameterMatrixPath);
            return false;
        } else {
            for (int i = 0; i < entry.length; i++) {
                if (!validator.isValidType(entry[i], i)) {
                    String message = Messages.message("parametrization.parameters.import.error.incompatibleTypes", index, parameterMatrixPath, levels.get(i).getType());
                    entryImportResult.addError(index, message);
                    log.error("row number {} and parameter have incompatible types, correct type {}. File path: {}",
                            index,
                            levels.get(i).getType(),
                            parameterMatrixPath);
                    return false;
                }

                // Only non-cacheable parameters get this extra per-cell check after the type
                // check.
                if (!parameterDto.isCacheable()) {
                    if (!validator.isValidNonMemoryIndexAttribute(entry[i], i)) {
                        String message = Messages.message("parametrization.parameters.import.error.nonMemory.illegalDontCareSymbolCellValue", index);
                        entryImportResult.addError(index, message);
                        log.error("row number {}: illegal * symbol in input level of non-memory index parameter. File path: {}",
                                index,
                                parameterMatrixPath);
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
