/*
 * Imports parameter entries from CSV text held in memory. The whole input is kept as a byte array,
 * and each pass re-reads it through a new UTF-8 reader: the digest pass, the row count and the
 * import itself. Each line is split on the configured delimiter, with quoted cells respected, and
 * each cell is unwrapped. The cells then go to a row handler that validates rows, buffers them and
 * flushes every full batch to the import service; the executor imports what is left. getResult
 * returns null until importEntries has run, and import failures end as an ERROR result instead of
 * being thrown.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import static pl.dormezo.mpp.utils.Messages.message;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.length;
import static org.apache.commons.lang3.StringUtils.removeStart;
import static org.apache.commons.lang3.StringUtils.startsWith;
import static org.apache.commons.text.StringEscapeUtils.unescapeCsv;
import static pl.dormezo.mpp.exports.CellValuePrefixValidator.FORBIDDEN_PREFIXES;
import static pl.dormezo.mpp.imports.GeneralImportStatus.ERROR;

import io.oblevik.runtime.exception.ImportException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Value;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.dictionary.Dictionary;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.imports.exception.InvalidDataSheetInputStreamException;
import pl.dormezo.mpp.imports.exception.InvalidFileException;
import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.helper.ParamSha1Helper;
import pl.dormezo.mpp.service.IntegerProgressListener;

public class CsvEntriesImportExecutor implements ImportParameterEntriesExecutor {

    private static final Logger log = LoggerFactory.getLogger(CsvEntriesImportExecutor.class);
    /**
     * Removed after the surrounding quotes when unwrap strips the escape from a value.
     */
    private static final String INJECTION_ESCAPE = " ";
    /**
     * Marks a value that was escaped because it began with a character from FORBIDDEN_PREFIXES: a
     * quote followed by a space, placed before the value.
     */
    private static final String INJECTION_ESCAPE_QUOTE = "\" ";

    private final ParameterEntryExcelImportService entryExcelImportService;
    private final IntegerProgressListener listener;
    private final String delimiter;
    private final byte[] bytesFromDataSheet;
    private final Set<Dictionary> dictionaries;
    /**
     * Set by importEntries, first to a result sized to the line count and then, on failure, to an
     * ERROR result; null before the first import.
     */
    private ParameterEntryImportResult entryImportResult;

    /**
     * The bytes are read once per pass, so the array must not change while this executor is in
     * use.
     */
    public CsvEntriesImportExecutor(CsvProperties csvProperties, IntegerProgressListener listener,
            ParameterEntryExcelImportService entryImportService, byte[] bytes, Set<Dictionary> dictionaries) {
        this.entryExcelImportService = entryImportService;
        this.listener = listener;
        this.delimiter = csvProperties.delimiter;
        this.bytesFromDataSheet = bytes;
        this.dictionaries = dictionaries;
    }

    /**
     * Reads the whole data stream of the properties.
     */
    public CsvEntriesImportExecutor(CsvProperties csvProperties, IntegerProgressListener listener,
            ParameterEntryExcelImportService entryImportService, Set<Dictionary> dictionaries) {
        // Consumes the data stream eagerly through readAll, so a read failure surfaces here as an
        // ImportException carrying the invalid-file message rather than during import.
        this(csvProperties, listener, entryImportService, readAll(csvProperties.dataSheetInputStream), dictionaries);
    }

    private static byte[] readAll(InputStream in) {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            log.error("", e);
            throw new ImportException(message("parametrization.parameters.import.error.invalidFile"));
        }
    }

    @Override
    public ParameterEntryImportResult getResult() {
        return entryImportResult;
    }

    @Override
    public String getEntriesDigest() {
        return computeMatrixSha1();
    }

    /**
     * Hashes every line in order, blank lines included; a blank line parses to one empty cell. The
     * row hashes are then combined into one digest, so reordering or editing any line changes the
     * result.
     */
    private String computeMatrixSha1() {
        List<String> shaStore = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new ByteArrayInputStream(bytesFromDataSheet), StandardCharsets.UTF_8))) {
            String line = reader.readLine();

            while (line != null) {
                String[] cells = parseCells(line);
                shaStore.add(ParamSha1Helper.getRowSha1(cells));
                line = reader.readLine();
            }
        } catch (IOException e) {
            log.error("", e);
            throw new ImportException(message("parametrization.parameters.import.error.invalidFile"));
        }
        return ParamSha1Helper.getMatrixSha1(shaStore);
    }

    /**
     * The line count is taken first, so the result and the progress total are known before any row
     * is handled. The parameter definition is loaded fresh for each import. An
     * InvalidFileException is reported with the localized invalid-file message; any other
     * exception is reported with its own message.
     */
    @Override
    public void importEntries(int pid) {
        try {
            StopWatch watch = new StopWatch();
            watch.start();

            int totalRows = getTotalRowsCount();
            entryImportResult = new ParameterEntryImportResult(totalRows);
            ParameterDto def = entryExcelImportService.getParameterDefinition(pid);
            List<ParameterEntry> buffer = new ArrayList<>();
            processAndImportEntries(buffer, totalRows, def);

            if (!buffer.isEmpty()) {
                // The final batch reports a step equal to totalRows, so progress ends at 100%.
                importElementsFromBuffer(def, buffer, totalRows, totalRows);
            }

            watch.stop();
            log.debug("Parameters import time for pid={}: {} ms", pid, watch.getTotalTimeMillis());

        } catch (InvalidFileException e) {
            log.error("", e);
            entryImportResult = new ParameterEntryImportResult(ERROR, message(
                    "parametrization.parameters.import.error.invalidFile"));
        } catch (Exception e) {
            log.error("", e);
            entryImportResult = new ParameterEntryImportResult(ERROR, e.getMessage());
        }
    }

    /**
     * Counts every line, blank ones included, so the total can exceed the number of entries that
     * are actually imported.
     */
    private int getTotalRowsCount() {
        int lines = 0;
        try (
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new ByteArrayInputStream(bytesFromDataSheet), StandardCharsets.UTF_8))) {
            while (reader.readLine() != null) {
                lines++;
            }
        } catch (IOException e) {
            throw new InvalidDataSheetInputStreamException(
                    "Failed to process and import entries", e);
        }
        return lines;
    }

    private void processAndImportEntries(List<ParameterEntry> buffer, int totalRows, ParameterDto def) {
        // Built without withListener, so batches flushed inside the handler report no progress;
        // only the final flush in importEntries does.
        ImportParameterEntryRowHandlerImpl rowHandler = new ImportParameterEntryRowHandlerImpl(
                new ImportParameterEntryRowHandlerImpl.EntriesConfiguration(buffer, totalRows), def, entryImportResult,
                entryExcelImportService, dictionaries);

        try (
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new ByteArrayInputStream(bytesFromDataSheet), StandardCharsets.UTF_8))) {
            processLines(rowHandler, reader);
        } catch (IOException e) {
            throw new InvalidFileException("Failed to process and import entries", e);
        }
    }

    private void processLines(ImportParameterEntryRowHandlerImpl rowHandler, BufferedReader reader) throws IOException {
        String row = reader.readLine();

        while (row != null) {
            String[] columns = parseCells(row);
            rowHandler.onRow(columns);
            row = reader.readLine();
        }
    }

    /**
     * The delimiter is matched literally outside quoted cells (for example "|"); a cell is quoted
     * only when it starts with a quote, so a quote inside a plain value stays part of it. Trailing
     * empty strings are dropped, so "a;b;;" gives ["a","b"]; the row handler pads short rows.
     */
    private String[] parseCells(String line) {
        return splitCells(line).stream().map(this::unwrapCell)
                .toArray(String[]::new);
    }

    /**
     * Walks the line once, tracking whether it is inside quotes, and cuts a cell at each delimiter
     * found outside quotes. With delimiter ";", the line "a;b";c gives the cells "a;b" (quotes
     * kept) and c. A line made only of ";" first gives two empty cells, and trailing trimming then
     * leaves none, so the handler receives an empty row and skips it. An empty delimiter never
     * splits the line.
     */
    private List<String> splitCells(String line) {
        List<String> cells = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        int i = 0;
        while (i < line.length()) {
            // Inside a quoted cell, a doubled quote is an escaped quote; both characters are
            // skipped so the quoted state does not flip.
            if (quoted && line.startsWith("\"\"", i)) {
                i += 2;
                continue;
            }
            // A quote opens quoting only at the first character of a cell, and closes it only
            // while the cell is quoted.
            if (line.charAt(i) == '"' && (quoted || i == start)) {
                quoted = !quoted;
            } else if (!quoted && !delimiter.isEmpty() && line.startsWith(delimiter, i)) {
                cells.add(line.substring(start, i));
                i += delimiter.length();
                start = i;
                continue;
            }
            i++;
        }
        // No delimiter was found, so the whole line is one cell and trailing trimming is skipped;
        // an empty line gives one empty cell.
        if (cells.isEmpty()) {
            cells.add(line);
            return cells;
        }
        cells.add(line.substring(start));
        while (!cells.isEmpty() && cells.get(cells.size() - 1).isEmpty()) {
            cells.remove(cells.size() - 1);
        }
        return cells;
    }

    // unescapeCsv unquotes only a cell holding a comma, quote or line break, so a quoted cell holding the delimiter is unquoted here
    private String unwrapCell(String cell) {
        // A cell that carries the quote-and-space escape always goes through unwrap, even when it
        // contains the delimiter.
        boolean injectionEscaped = startsWith(cell, INJECTION_ESCAPE_QUOTE) && forbiddenStart(cell);
        if (!injectionEscaped && cell.length() > 1 && cell.startsWith("\"") && cell.endsWith("\"") && cell.contains(delimiter)) {
            // Drops the outer quotes and collapses doubled quotes: with ";", the cell "x""y;z"
            // becomes x"y;z.
            return cell.substring(1, cell.length() - 1).replace("\"\"", "\"");
        }
        return unwrap(cell);
    }

    // Strips the quote-and-space escape put in front of values starting with a forbidden prefix, then unescapes CSV
    public static String unwrap(String value) {
        // Requires more than three characters, so that something follows the quote-space pair and
        // its first character. For the text quote, space, P, a, b, c, quote, where P is in
        // FORBIDDEN_PREFIXES, the outer quotes are removed (this happens only when both ends are
        // quotes), then the space, leaving Pabc before it is unescaped.
        if (startsWith(value, INJECTION_ESCAPE_QUOTE) && length(value) > INJECTION_ESCAPE_QUOTE.length() + 1
                && forbiddenStart(value)) {
            value = StringUtils.unwrap(value, "\"");
            value = removeStart(value, INJECTION_ESCAPE);
        }
        return unescapeCsv(value);

    }

    /**
     * Looks at the first character left after the leading quote-space pair is removed and
     * whitespace is trimmed; a blank remainder counts as not forbidden.
     */
    private static boolean forbiddenStart(String value) {
        String unwrappedValue = removeStart(value, INJECTION_ESCAPE_QUOTE).trim();
        if (isNotBlank(unwrappedValue)) {
            return FORBIDDEN_PREFIXES.contains(unwrappedValue.charAt(0));
        }
        return false;
    }

    private void importElementsFromBuffer(ParameterDto def, List<ParameterEntry> buffer, int step, int totalRows) {
        entryExcelImportService.importEntries(def, buffer);
        listener.nextStep(step, totalRows);
    }

    /**
     * Holds what the constructors need: the delimiter and a stream that the second constructor
     * reads to its end.
     */
    @Value
    public static class CsvProperties {
        private final String fileName;
        private final String delimiter;
        private final InputStream dataSheetInputStream;

        public CsvProperties(String fileName, String delimiter, InputStream dataSheetInputStream) {
            this.fileName = fileName;
            this.delimiter = delimiter;
            this.dataSheetInputStream = dataSheetInputStream;
        }

    }


}
