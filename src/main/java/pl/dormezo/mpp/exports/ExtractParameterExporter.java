/*
 * Lists extracted parameters in an Excel sheet of a streaming workbook with three columns: code,
 * SHA value and region code. initWithStyleAndHeader creates the sheet and writes the localized
 * header in row 0; each addParameterAsNewRow then fills and flushes the next row.
 */
package pl.dormezo.mpp.exports;

import pl.dormezo.mpp.utils.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;

import pl.dormezo.mpp.mp.api.dto.ExtractedData;

/**
 * The Class ExtractParameterExporter.
 */
public class ExtractParameterExporter extends AbstractExcelExporter {

  private int currentRowNumber;

  private Sheet sheet;

  /**
   * Localized header texts, resolved once per exporter instance; their count sets how many cells
   * each row gets.
   */
  private final String[] headerNames = {
    Messages.message("parametrization.common.extract.sheet.code"),
    Messages.message("parametrization.common.extract.sheet.sha1"),
    Messages.message("parametrization.common.extract.sheet.region")};

  /**
   * Inits the.
   *
   * @param out the out
   */
  public void initWithStyleAndHeader(OutputStream out) {
    outputStream = out;
    sheet = workBook.createSheet(Messages.message("parametrization.common.extract.sheet"));
    currentRowNumber = 0;
    addHeader();
  }

  /**
   * Adds the parameter as new row.
   *
   * @param parameter the parameter
   */
  public void addParameterAsNewRow(ExtractedData parameter) {
    Row row = sheet.createRow(currentRowNumber++);
    for (int colnum = 0; colnum < headerNames.length; colnum++) {
      createDataCell(colnum, getValue(parameter, colnum), row);
    }
    // Each row is flushed as it is added. An IO failure is logged and rethrown unchecked.
    try {
      ((SXSSFSheet) sheet).flushRows();
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Column 0 is the code, 1 the SHA value and 2 the region code; any other index gives an empty
   * string.
   */
  private String getValue(ExtractedData parameter, int colnum) {
    switch (colnum) {
      case 0:
        return parameter.getCode();
      case 1:
        return parameter.getSha();
      case 2:
        return parameter.getRegionCode();
    }
    return "";
  }

  private void addHeader() {
    // Widths are in 1/256-character units, so 10240 is 40 characters and 12000 about 47.
    sheet.setColumnWidth(0, 10240);
    sheet.setColumnWidth(1, 12000);
    sheet.setColumnWidth(2, 10240);

    Row header = sheet.createRow(currentRowNumber++);
    int colNumber = 0;
    for (String level : headerNames) {
      createHeaderCell(colNumber++, level, header);
    }
  }
}
