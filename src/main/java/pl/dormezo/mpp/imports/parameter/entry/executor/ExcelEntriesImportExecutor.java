/*
 * Imports parameter entries from an XLSX data sheet, using the streaming reader, shared strings
 * and sheet id carried in ExcelProperties. Every pass, whether row count, digest or import, has
 * the import service open the sheet again from the reader. Rows go to a row handler that validates
 * and buffers them, flushes batches and reports progress to the listener; the executor imports
 * whatever is left. getResult is null until importEntries runs. Only IOException and
 * InvalidFormatException become an ERROR result; other exceptions are not caught here.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import static pl.dormezo.mpp.imports.GeneralImportStatus.ERROR;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.dictionary.Dictionary;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.helper.ParamSha1Helper;
import pl.dormezo.mpp.service.IntegerProgressListener;

public class ExcelEntriesImportExecutor implements ImportParameterEntriesExecutor {

    private static final Logger log = LoggerFactory.getLogger(ExcelEntriesImportExecutor.class);

    private ParameterEntryExcelImportService excelImportService;
    private IntegerProgressListener listener;

    private XSSFReader excelReader;
    private String[] sharedStrings;
    private String dataSheetId;

    /**
     * Assigned at the start of importEntries and replaced with an ERROR result if reading the
     * sheet fails.
     */
    private ParameterEntryImportResult entryImportResult;
    private final Set<Dictionary> dictionaries;

    public ExcelEntriesImportExecutor(
        ExcelProperties excelProperties,
        IntegerProgressListener listener,
        ParameterEntryExcelImportService excelImportService,
        Set<Dictionary> dictionaries) {
        this.excelImportService = excelImportService;
        this.listener = listener;
        this.excelReader = excelProperties.excelReader;
        this.sharedStrings = excelProperties.sharedStrings;
        this.dataSheetId = excelProperties.dataSheetId;
        this.dictionaries = dictionaries;
    }

    @Override
    public ParameterEntryImportResult getResult() {
        return entryImportResult;
    }

    /**
     * A read or format failure is logged and gives null rather than an exception, so callers must
     * handle a missing digest.
     */
    @Override
    public String getEntriesDigest() {
        try {
            return computeMatrixSha1();
        } catch (IOException | InvalidFormatException e) {
            log.error("", e);
            return null;
        }
    }

    @Override
    public void importEntries(int pid) {
        try {
            StopWatch watch = new StopWatch();
            watch.start();

            int totalRows = getTotalRowsCount();
            entryImportResult = new ParameterEntryImportResult(totalRows);

            ParameterDto def = excelImportService.getParameterDefinition(pid);
            List<ParameterEntry> buffer = new ArrayList<>();

            processAndImportEntries(buffer, totalRows, def);

            if (!buffer.isEmpty()) {
                // The final flush reports totalRows as its step, which completes the progress.
                importElementsFromBuffer(def, buffer, totalRows, totalRows);
            }

            watch.stop();
            log.debug("Parameters import time for pid={}: {} ms", pid, watch.getTotalTimeMillis());

        } catch (InvalidFormatException | IOException e) {
            log.error("", e);
            entryImportResult = new ParameterEntryImportResult(ERROR, e.getMessage());
        }
    }

    private void processAndImportEntries(List<ParameterEntry> buffer, int totalRows, ParameterDto def) throws IOException, InvalidFormatException {
        // Unlike the CSV executor, the listener is attached here, so each batch the handler
        // flushes also reports progress.
        ImportParameterEntryRowHandlerImpl rowHandler = new ImportParameterEntryRowHandlerImpl(
            new ImportParameterEntryRowHandlerImpl.EntriesConfiguration(buffer, totalRows), def, entryImportResult,
            excelImportService, dictionaries)
                .withListener(listener);

        excelImportService.processEntriesDataStream(excelReader, dataSheetId, sharedStrings, rowHandler);
    }

    private String computeMatrixSha1() throws IOException, InvalidFormatException {
        List<String> shaStore = new ArrayList<>();
        // Hashes each row in the order the stream delivers it, starting from the row that the
        // service fixes for entry sheets.
        excelImportService.processEntriesDataStream(excelReader, dataSheetId, sharedStrings, row -> shaStore
                .add(ParamSha1Helper.getRowSha1(row)));
        return ParamSha1Helper.getMatrixSha1(shaStore);
    }

    private void importElementsFromBuffer(ParameterDto def, List<ParameterEntry> buffer, int step, int totalRows) {
        excelImportService.importEntries(def, buffer);
        listener.nextStep(step, totalRows);
    }

    private int getTotalRowsCount() throws IOException, InvalidFormatException {
        // A separate read of the sheet, used only to size the result and the progress total.
        return excelImportService.countEntryRows(excelReader, dataSheetId);
    }

    /**
     * Carries what is needed to reopen the data sheet on each pass: the reader, the shared strings
     * table and the sheet id.
     */
    public static class ExcelProperties {
        private final XSSFReader excelReader;
        private final String[] sharedStrings;
        private final String dataSheetId;

        public ExcelProperties(XSSFReader excelReader, String[] sharedStrings, String dataSheetId) {
            this.excelReader = excelReader;
            this.sharedStrings = sharedStrings;
            this.dataSheetId = dataSheetId;
        }
    }
}
