/*
 * Writes tags to an Excel sheet of a streaming workbook, one row per TagDto, with the columns
 * defined by ExcelColumn. initWithStyleAndHeader must be called first; it creates the sheet and
 * writes the header in row 0, after which each addTagAsNewRow fills the next row from the column
 * functions and flushes it.
 */
package pl.dormezo.mpp.exports;

import pl.dormezo.mpp.utils.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;

/**
 * The Class ExcelTagExporter.
 */
public class ExcelTagExporter extends AbstractExcelExporter {
    private Sheet entriesSheet;

    private int currentRowNumber;

    /**
     * Inits the.
     *
     * @param out the out
     */
    public void initWithStyleAndHeader(OutputStream out) {
        outputStream = out;
        entriesSheet = workBook.createSheet(Messages.message("parametrization.tags.excel.dataSheet"));
        currentRowNumber = 0;
        addHeader();
    }

    /**
     * Adds the category.
     *
     * @param category the category
     */
    public void addTagAsNewRow(TagDto category) {
        // The counter advances before any cell is written, so each call takes a fresh row index.
        final Row row = entriesSheet.createRow(currentRowNumber++);
        for (ExcelColumn column : ExcelColumn.values()) {
            createDataCell(column.columnNumber, column.generateValue.apply(category), row);
        }
        // Flushing after every row keeps the streaming sheet's memory small. A failure stops the
        // export.
        try {
            ((SXSSFSheet) entriesSheet).flushRows();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void addHeader() {
        // Widths are set for the first three columns, the same count as the ExcelColumn constants.
        initColumnsWidth(3, entriesSheet);
        final Row header = entriesSheet.createRow(currentRowNumber++);
        for (ExcelColumn column : ExcelColumn.values()) {
            // Each header cell's position comes from the constant's columnNumber, not from its
            // place in the iteration.
            createHeaderCell(column.columnNumber, column.headerName, header);
        }
    }
}
