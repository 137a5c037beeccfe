/*
 * Checks that an uploaded Excel workbook has the shape of a function import file before any of its
 * data is read. isValidFormat opens the stream as an XLSX workbook and uses the first row of the
 * first sheet as the header row. It then applies three checks in order: the sheet name and first
 * header cell, then the required columns, then at least one data row. The first check that fails
 * adds a single VALIDATION error status for the file to the given ImportStatus, and the method
 * returns false. Only a file that passes all three checks returns true.
 */
package pl.dormezo.mpp.superpack.imports.function;

import pl.dormezo.mpp.utils.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.function.HeaderName;
import pl.dormezo.mpp.exports.function.LegacyFunctionHeaderName;
import pl.dormezo.mpp.imports.ImportStatus;

public class FunctionFileFormatValidator {

    private static final Logger log = LoggerFactory.getLogger(FunctionFileFormatValidator.class);

    public boolean isValidFormat(InputStream stream, String filename, ImportStatus importStatus) {
        boolean valid = false;
        try (XSSFWorkbook workbook = new XSSFWorkbook(stream)) {
            DataFormatter formatter = new DataFormatter();
            XSSFSheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();
            // next() throws NoSuchElementException when the first sheet has no rows at all; the
            // catch below turns that into the generic file error rather than a format error.
            Row row = rowIterator.next();
            if (invalidFormat(formatter, sheet, row)) {
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(filename, Messages.message("import.incorrectFileFormat"),
                    false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
            } else if (!haveNecessaryColumns(row)) {
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(filename, Messages.message("import.incorrect.headers", Arrays.toString(HeaderName.values())),
                    false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
            } else {
                // The header row has already been taken, so hasNext here asks for a data row; a
                // sheet with one row in total, headers only, is reported as empty.
                if (!rowIterator.hasNext()) {
                    importStatus.addFileStatus(new ImportStatus.FileImportStatus(filename, Messages.message("parametrization.functions.import.emptyFile"),
                        false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
                } else {
                    valid = true;
                }
            }
        } catch (IOException | NoSuchElementException e) {
            // An unreadable workbook and an empty first sheet both end here, with the same generic
            // message and a false result.
            log.error("", e);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(filename, Messages.message("import.fileError"),
                false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
        }
        return valid;
    }

    private boolean invalidFormat(DataFormatter formatter, XSSFSheet sheet, Row row) {
        // The sheet name must be one of the values the message key yields, and the first header
        // cell must read exactly "name" once formatted; if either fails, the format is wrong.
        return !Messages.multiMessage("parametrization.functions.excel.dataSheet").contains(sheet.getSheetName())
            || !StringUtils.equals(formatter.formatCellValue(row.getCell(0)), "name");
    }

    /**
     * Headers are compared as formatted text held in a set, so column order and duplicate headers
     * make no difference. Each HeaderName value must pass isValidHeaderName, and the first one
     * that fails ends the check with false.
     */
    private boolean haveNecessaryColumns(Row row) {
        DataFormatter formatter = new DataFormatter();
        Set<String> headers = new HashSet<>(getHeaders(formatter, row));
        for (HeaderName headerName : HeaderName.values()) {
            if (!isValidHeaderName(headers, headerName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A header counts as present if its exact text is in the set, if it is FUNCTION or
     * FUNCTION_ARGS and either legacy Rhino column exists, or if it is LOG_LEVEL or DESCRIPTION,
     * which may be absent. For example, a header row that holds only the RHINO_FUNCTION_ARGS text
     * satisfies both FUNCTION and FUNCTION_ARGS.
     */
    private boolean isValidHeaderName(Set<String> headers, HeaderName headerName) {
        return headers.contains(headerName.toString())
            || isLegacyColumn(headers, headerName)
            || isOptionalColumn(headerName);
    }

    private boolean isOptionalColumn(HeaderName headerName) {
        return List.of(HeaderName.LOG_LEVEL, HeaderName.DESCRIPTION).contains(headerName);
    }

    private List<String> getHeaders(DataFormatter dataFormatter, Row headerRow) {
        List<String> headers = new ArrayList<>();
        // cellIterator visits only the cells that exist in the row, so blank gaps in the header
        // row add no entry.
        Iterator<Cell> cellIterator = headerRow.cellIterator();
        while (cellIterator.hasNext()) {
            headers.add(dataFormatter.formatCellValue(cellIterator.next()));
        }
        return headers;
    }

    private boolean isLegacyColumn(Set<String> headers, HeaderName headerName) {
        return isEquivalentLegacyColumn(headerName) && containsLegacyColumn(headers);
    }

    private boolean isEquivalentLegacyColumn(HeaderName name) {
        return HeaderName.FUNCTION.equals(name) || HeaderName.FUNCTION_ARGS.equals(name);
    }

    private boolean containsLegacyColumn(Set<String> headers) {
        return headers.contains(LegacyFunctionHeaderName.RHINO_FUNCTION.toString())
            || headers.contains(LegacyFunctionHeaderName.RHINO_FUNCTION_ARGS.toString());
    }
}
