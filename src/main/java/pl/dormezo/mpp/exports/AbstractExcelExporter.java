/*
 * Base for exporters that build a streamed XLSX workbook: construction creates the workbook plus a
 * header and a data cell style, subclasses add sheets through the width and cell helpers, and
 * finish writes everything to outputStream, which a subclass must set first. Both cell helpers
 * pass their text through CellValuePrefixValidator before creating the cell, so a rejected value
 * leaves no cell behind. The cancel flag is only stored here; subclasses decide when to read it.
 * After finish the workbook and stream are null, so another export on the same object needs
 * initWorkBook and a new stream.
 */
package pl.dormezo.mpp.exports;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExcelExporter {
  protected final Logger log = LoggerFactory.getLogger(this.getClass());


  private static final XSSFColor headerColor = new XSSFColor(new byte[]{22, 13, (byte) 153});
  private static final XSSFColor dataColor = new XSSFColor(new byte[]{(byte) 180, (byte) 200, (byte) 230});
  protected static final int COLUMN_CHARACTERS_NUMBER = 40;
  protected XSSFCellStyle headerStyle;
  protected XSSFCellStyle dataStyle;
  protected SXSSFWorkbook workBook;
  protected OutputStream outputStream;
  /**
   * Volatile so a cancel set by another thread is seen by the thread running the export.
   */
  private volatile boolean cancelled = false;

  public AbstractExcelExporter() {
    this.initWorkBook();
  }

  public void initWorkBook() {
    // A window of -1 keeps every row in memory and never flushes rows to temporary files
    // automatically.
    this.workBook = new SXSSFWorkbook(-1);
    this.initHeaderStyle();
    this.initDataStyle();
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled() {
    this.cancelled = true;
  }

  private void initHeaderStyle() {
    this.headerStyle = this.initStyle();
    XSSFColor fontColor = new XSSFColor(new byte[]{(byte) 254, (byte) 255, (byte) 255});
    XSSFFont font = (XSSFFont) workBook.createFont();
    font.setBold(true);
    font.setColor(fontColor);
    this.headerStyle.setFont(font);
    headerStyle.setFillForegroundColor(headerColor);
  }

  private void initDataStyle() {
    this.dataStyle = this.initStyle();
    this.dataStyle.setFillForegroundColor(dataColor);
  }

  protected void initColumnsWidth(int howManyColumn, Sheet sheet) {
    for (int colnum = 0; colnum < howManyColumn; colnum++) {
      // POI widths are in 1/256 of a character, so 256 * 40 = 10240 units gives 40 characters per
      // column.
      sheet.setColumnWidth(colnum, 256 * COLUMN_CHARACTERS_NUMBER);
    }
  }

  protected void createHeaderCell(int i, String headerName, Row header) {
    CellValuePrefixValidator.validate(headerName);
    Cell cell = header.createCell(i);
    cell.setCellValue(headerName);
    cell.setCellStyle(headerStyle);
  }

  protected void createDataCell(int i, String value, Row row) {
    CellValuePrefixValidator.validate(value);
    Cell cell = row.createCell(i);
    cell.setCellValue(value);
    cell.setCellStyle(dataStyle);
  }

  private XSSFCellStyle initStyle() {
    XSSFCellStyle cellStyle = (XSSFCellStyle) workBook.createCellStyle();
    // Every style starts with the data fill; initHeaderStyle replaces it with headerColor
    // afterwards.
    cellStyle.setFillForegroundColor(dataColor);
    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    cellStyle.setBorderBottom(BorderStyle.THIN);
    cellStyle.setBorderLeft(BorderStyle.THIN);
    cellStyle.setBorderRight(BorderStyle.THIN);
    cellStyle.setBorderTop(BorderStyle.THIN);
    cellStyle.setWrapText(true);
    return cellStyle;
  }

  /**
   * A write failure is logged and rethrown unchecked. The temporary files are still disposed and
   * the stream closed.
   */
  public void finish() {

    try {
      workBook.write(outputStream);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      throw new UncheckedIOException(e);
    } finally {
      try {
        workBook.dispose();
        outputStream.close();
      } catch (IOException e) {
        log.error(e.getMessage(), e);
      }
    }

    this.workBook = null;
    this.outputStream = null;
  }
}
