/*
 * Writes functions to an Excel sheet of a streaming workbook, one row per FunctionDto.
 * initWithStyleAndHeader must run first: it sets the output stream, creates the sheet and writes
 * the header in row 0, so data rows start at 1. addFunctionAsNewRow fills one cell per HeaderName,
 * in ordinal order, from getValue and then flushes the row out of memory. A value that fails
 * aborts only that row.
 */
package pl.dormezo.mpp.exports;

import com.opencsv.CSVWriter;

import pl.dormezo.mpp.utils.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.exports.function.ExportErrorDetails;
import pl.dormezo.mpp.exports.function.HeaderName;
import pl.dormezo.mpp.exports.function.WrongFunctionArgumentException;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.function.FunctionImplementationFilesUtil;

/**
 * The Class ExcelFunctionExporter.
 */
public class ExcelFunctionExporter extends AbstractExcelExporter {
  private Sheet entriesSheet;

  /**
   * Index of the next row to write; after the header it is 1.
   */
  private int currentRowNumber;

  /**
   * Inits the.
   *
   * @param out the out
   */
  public void initWithStyleAndHeader(OutputStream out) {
    outputStream = out;
    entriesSheet = workBook.createSheet(Messages.message("parametrization.functions.excel.dataSheet"));
    currentRowNumber = 0;
    addHeader();
  }

  /**
   * Adds the function.
   *
   * @param function the function
   * @throws WrongFunctionArgumentException
   */
  public void addFunctionAsNewRow(FunctionDto function) throws WrongFunctionArgumentException {
    // The row index is used but not advanced yet, so a row that fails can be removed and its index
    // reused by the next function.
    final Row row = entriesSheet.createRow(currentRowNumber);
    for (HeaderName headerName : HeaderName.values()) {
      try {
        // The column index is the enum ordinal, matching the header, which numbers its columns in
        // the same values() order.
        createDataCell(headerName.ordinal(), getValue(function, headerName), row);
      } catch (HyperonException e) {
        log.error("", e);
        // The reported message is the localized prefix followed by the root cause's own message.
        final String rootCauseMessage = e.getRootCause().getMessage();
        final ExportErrorDetails error = new ExportErrorDetails(function.getName(),
            Messages.message("parametrization.functions.export.wrongAttribute") + rootCauseMessage);
        // Removing the partly filled row keeps incomplete entries out of the sheet; the function
        // name travels in the thrown exception's details.
        entriesSheet.removeRow(row);
        throw new WrongFunctionArgumentException(error);
      }
    }
    currentRowNumber++;

    // Flushing after each row keeps the streaming sheet's memory bounded. A flush failure is
    // logged and rethrown unchecked.
    try {
      ((SXSSFSheet) entriesSheet).flushRows();
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      throw new UncheckedIOException(e);
    }
  }

  public void addMark() {
    CoreSheetMark.create(workBook, CoreSheetMarkType.FUNCTION);
  }

  private String getValue(FunctionDto function, HeaderName headerName) {
    switch (headerName) {
      case NAME:
        return function.getName();
      case TYPE:
        return function.getType();
      case FUNCTION:
        return FunctionImplementationFilesUtil.getFileName(function);
      case FUNCTION_ARGS:
        return function.getImpl().getArgumentsSignature();
      case CATEGORIES:
        return categoryListToCsv(function.getCategories());
      case REGION:
        if (function.getRegion() != null) {
          return function.getRegion().getCode();
        } else {
          // A function without a region gets an empty cell.
          return "";
        }
      case LOG_LEVEL:
        return function.getLogLevel().name();
      case DESCRIPTION:
        return function.getDescription();
      default:
        // HeaderName constants not listed here get an empty cell.
        return "";
    }
  }

  /**
   * Joins category names into one CSV line: with opencsv's default comma separator and
   * double-quote quoting, names a and b become "a","b", and trim drops the line ending that
   * writeNext appends. The text is read before close, and a close failure is only logged.
   */
  private String categoryListToCsv(List<TagDto> categories) {
    final StringWriter sw = new StringWriter();
    final CSVWriter csvWriter = new CSVWriter(sw);
    csvWriter.writeNext(getCategoriesFrom(categories));
    final String ret = sw.toString();
    try {
      csvWriter.close();
    } catch (IOException e) {
      log.warn(e.getMessage(), e);
    }
    return ret.trim();
  }

  private String[] getCategoriesFrom(List<TagDto> categories) {
    // Each backslash in a name is doubled before the CSV writer sees it.
    return categories.stream().map(input -> input.getName().replace("\\", "\\\\"))
        .toArray(String[]::new);
  }

  private void addHeader() {
    final HeaderName[] headerNames = HeaderName.values();
    initColumnsWidth(headerNames.length, entriesSheet);
    final Row header = entriesSheet.createRow(currentRowNumber++);
    int colNumber = 0;
    for (HeaderName level : headerNames) {
      createHeaderCell(colNumber++, level.toString(), header);
    }
  }

}
