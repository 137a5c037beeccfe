/*
 * Builds a one-sheet spreadsheet of parameter extracts: a header row of three localized titles,
 * then one row per ExtractedData holding its code, SHA-1 value and region code.
 * initWithStyleAndHeader must run first, because it stores the stream, creates the sheet and
 * writes the header. addParameterAsNewRow then appends rows and flushes each one as soon as it is
 * added.
 */
package pl.dormezo.mpp.ui.mp.parameter.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;

import pl.dormezo.mpp.exports.AbstractExcelExporter;
import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.ui.Messages;

/**
 * Used to export to file. Export only one element at the time.
 */
public class ExtractParameterExporter extends AbstractExcelExporter {

    /**
     * Index of the next row to create; the header takes row 0, so data starts at row 1.
     */
    private int currentRowNumber;
    private Sheet sheet;
    private final String[] headerNames = {Messages.message("parametrization.common.extract.sheet.code"),
            Messages.message("parametrization.common.extract.sheet.sha1"),
            Messages.message("parametrization.common.extract.sheet.region")};


    public void initWithStyleAndHeader(OutputStream out) {
        this.outputStream = out;
        this.sheet = workBook.createSheet(Messages.message("parametrization.common.extract.sheet"));
        this.currentRowNumber = 0;
        addHeader();
    }


    public void addParameterAsNewRow(ExtractedData parameter) {
        Row row = sheet.createRow(currentRowNumber++);
        for (int colnum = 0; colnum < headerNames.length; colnum++) {
            createDataCell(colnum, getValue(parameter, colnum), row);
        }
        try {
            ((SXSSFSheet) sheet).flushRows();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Column order must match headerNames; the loop stops at its length of 3, so the default
     * branch is not reached from there.
     */
    private String getValue(ExtractedData parameter, int colnum) {
        switch (colnum) {
            case 0:
                return parameter.getCode();
            case 1:
                return parameter.getSha();
            case 2:
                return parameter.getRegionCode();
            default:
                return "";
        }
    }

    private void addHeader() {
        // Widths are in 1/256 of a character: 40 * 256 is 40 characters, and 12000 is about 47.
        sheet.setColumnWidth(0, 40 * 256);
        sheet.setColumnWidth(1, 12000);
        sheet.setColumnWidth(2, 40 * 256);
        Row header = sheet.createRow(currentRowNumber++);
        int colNumber = 0;
        for (String level : headerNames) {
            createHeaderCell(colNumber++, level, header);
        }
    }
}
