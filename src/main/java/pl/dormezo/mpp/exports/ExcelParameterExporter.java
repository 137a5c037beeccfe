/*
 * Exports one parameter's entries to an Excel workbook built on POI's streaming SXSSFWorkbook.
 * init must come first: it copies the parameter, creates the workbook with an unlimited row window
 * and the data sheet, and prepares styles and column widths. addHeader writes one labelled column
 * per input level followed by one per output level, addParameterEntries appends a row per entry
 * and flushes them, addConfiguration adds a second sheet holding the parameter as JSON, and finish
 * writes and closes everything. Rows are positioned through the shared currentRowNumber, so the
 * header lands in row 0 only if added before any entries.
 */
package pl.dormezo.mpp.exports;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import pl.dormezo.mpp.utils.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.exports.parameter.ParameterExporter;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.service.converter.ExpParameterDtoConverter;

/**
 * The Class ExcelParameterExporter.
 */
public class ExcelParameterExporter implements ParameterExporter {

  private static final Logger log = LoggerFactory.getLogger(ExcelParameterExporter.class);

  /**
   * Width of every data column in characters; 30 characters becomes 7680 in POI's 1/256-character
   * units.
   */
  private static final int COLUMN_CHARACTERS_NUMBER = 30;

  /**
   * RGB triples used for fills and the header font; the casts let values above 127 fit in Java's
   * signed bytes.
   */
  private static final XSSFColor HEADER_FONT_COLOR = new XSSFColor(new byte[]{(byte) 254, (byte)
      255, (byte) 255});
  private static final XSSFColor INPUT_HEADER_COLOR = new XSSFColor(new byte[]{22, 13, (byte) 153});
  private static final XSSFColor OUTPUT_HEADER_COLOR = new XSSFColor(new byte[]{12, (byte) 140, 13});
  private static final XSSFColor INPUT_DATA_COLOR = new XSSFColor(new byte[]{(byte) 180, (byte) 200,
      (byte) 230});
  private static final XSSFColor OUTPUT_DATA_COLOR = new XSSFColor(new byte[]{(byte) 195, (byte)
      215, (byte) 155});
  private static final XSSFColor CONFIGURATION_CELL_COLOR = new XSSFColor(new byte[]{(byte) 255,
      (byte) 240, 10});

  /**
   * Both header styles share one bold font; input and output levels differ only in fill color.
   */
  private XSSFCellStyle headerInputLevelStyle;
  private XSSFCellStyle headerOutputLevelStyle;
  private XSSFCellStyle dataInputLevelStyle;
  private XSSFCellStyle dataOutputLevelStyle;

  private SXSSFWorkbook workBook;

  private Sheet entriesSheet;

  /**
   * Working copy made in init and cleared in finish.
   */
  private ParameterDto parameter;

  private OutputStream outputStream;

  /**
   * Number of leading columns that hold input levels; columns at or past this index hold output
   * levels.
   */
  private int inputLevelsCount;

  private int currentRowNumber;

  /**
   * Levels by column index, used for the column count, the widths and each cell's type.
   */
  private List<ParameterLevelDto> allLevels;

  private ExpParameterDtoConverter converter = new ExpParameterDtoConverter();

  @Override
  public void init(ParameterDto parameterToExp, OutputStream out) {
    // The exporter works on the object returned by copy(), not on the caller's parameter.
    this.parameter = parameterToExp.copy();
    this.outputStream = out;

    // A window of -1 keeps every row in memory until flushRows is called, which is why rows are
    // flushed explicitly after each batch.
    workBook = new SXSSFWorkbook(-1);
    entriesSheet = workBook.createSheet(Messages.message("parametrization.parameters.excel.dataSheet"));
    this.inputLevelsCount = parameter.getInputLevels().size();
    this.allLevels = parameter.getAllLevels();
    this.currentRowNumber = 0;

    // init styles and columns width
    initStyles();
    initColumnWidth();
  }

  @Override
  public void addMark() {
    CoreSheetMark.create(workBook, CoreSheetMarkType.DECISION_TABLE);
  }

  private void initStyles() {
    workBook.getCreationHelper();

    // One font object is shared by both header styles.
    XSSFFont font = (XSSFFont) workBook.createFont();
    font.setBold(true);
    font.setColor(HEADER_FONT_COLOR);

    headerInputLevelStyle = (XSSFCellStyle) workBook.createCellStyle();
    headerInputLevelStyle.setFont(font);

    headerOutputLevelStyle = (XSSFCellStyle) workBook.createCellStyle();
    headerOutputLevelStyle.setFont(font);

    dataInputLevelStyle = (XSSFCellStyle) workBook.createCellStyle();
    dataOutputLevelStyle = (XSSFCellStyle) workBook.createCellStyle();

    setCellStyle(headerInputLevelStyle, INPUT_HEADER_COLOR);
    setCellStyle(headerOutputLevelStyle, OUTPUT_HEADER_COLOR);

    setCellStyle(dataInputLevelStyle, INPUT_DATA_COLOR);
    setCellStyle(dataOutputLevelStyle, OUTPUT_DATA_COLOR);
  }

  /**
   * Applies a solid fill of the given color, thin borders on all four sides and wrapped text.
   */
  private void setCellStyle(XSSFCellStyle style, XSSFColor color) {
    style.setFillForegroundColor(color);
    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    style.setBorderBottom(BorderStyle.THIN);
    style.setBorderLeft(BorderStyle.THIN);
    style.setBorderRight(BorderStyle.THIN);
    style.setBorderTop(BorderStyle.THIN);
    style.setWrapText(true);
  }

  private void initColumnWidth() {
    // Only as many columns as there are levels get the fixed width.
    for (int colnum = 0; colnum < allLevels.size(); colnum++) {
      // column width is given in units of 1/256 of a character
      entriesSheet.setColumnWidth(colnum, COLUMN_CHARACTERS_NUMBER * 256);
    }
  }

  @Override
  public void addParameterEntries(List<ParameterEntry> entries) {
    // Each entry becomes one row; the value at level index i goes into column i.
    for (ParameterEntry entry : entries) {
      Row row = entriesSheet.createRow(currentRowNumber++);
      for (int colnum = 0; colnum < allLevels.size(); colnum++) {
        Cell cell = row.createCell(colnum);
        setCellFormat(cell, colnum);
        setCellValue(cell, entry.getLevelValue(colnum), colnum);
      }
    }

    // With the unlimited window, rows stay in memory until this flush. A failure stops the export.
    try {
      ((SXSSFSheet) entriesSheet).flushRows();
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      throw new UncheckedIOException(e);
    }
  }

  private void setCellFormat(Cell cell, int colnum) {
    // With 2 input levels, columns 0 and 1 get the input style and column 2 onward the output
    // style.
    if (colnum < inputLevelsCount) {
      cell.setCellStyle(dataInputLevelStyle);
    } else {
      cell.setCellStyle(dataOutputLevelStyle);
    }
  }

  /**
   * Stores numeric cells only for INTEGER or NUMBER levels whose value NumberUtils.isCreatable
   * accepts; anything else stays text. If parsing still fails the text is kept: for an INTEGER
   * level, "1.5" passes isCreatable but Integer.parseInt throws, so the cell holds the string
   * "1.5". A NullPointerException while reading the level or value is logged and leaves an empty
   * string.
   */
  private void setCellValue(Cell cell, String value, int colnum) {
    final String levelType = allLevels.get(colnum).getType();
    try {
      if (isCellIntegerType(levelType, value)) {
        cell.setCellValue(Integer.parseInt(value));
      } else if (isCellNumberType(levelType, value)) {
        cell.setCellValue(Double.parseDouble(value));
      } else {
        cell.setCellValue(value);
      }
    } catch (NumberFormatException e) {
      cell.setCellValue(value);
    } catch (NullPointerException e) {
      log.error("", e);
      cell.setCellValue("");
    }
  }

  private boolean isCellIntegerType(String levelType, String value) {
    // The type is compared ignoring case, so "integer" also counts as an integer level.
    return "INTEGER".equalsIgnoreCase(levelType) && NumberUtils.isCreatable(value);
  }

  private boolean isCellNumberType(String levelType, String value) {
    return "NUMBER".equalsIgnoreCase(levelType) && NumberUtils.isCreatable(value);
  }

  @Override
  public void addConfiguration() {
    String info = Messages.message("parametrization.parameters.excel.configurationSheet.warning");
    String configuration = "";
    ObjectWriter writer = new ObjectMapper().writer().withDefaultPrettyPrinter();
    try {
      // Pretty-printed JSON of the converted parameter; carriage returns are removed so only line
      // feeds remain in the cell text.
      configuration += writer.writeValueAsString(converter.toDto(parameter));
      configuration = configuration.replaceAll("\r", "");
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // On any serialization failure the cell shows a localized error message instead of the JSON.
      configuration = Messages.message("parametrization.parameters.excel.configurationSheet.error");
    }

    // A separate sheet whose row 0 holds the warning text and row 1 the JSON, both in the
    // configuration style.
    Sheet configurationSheet = workBook.createSheet(Messages.message("parametrization.parameters.excel.configurationSheet"));
    XSSFCellStyle cellStyle = (XSSFCellStyle) workBook.createCellStyle();
    setCellStyle(cellStyle, CONFIGURATION_CELL_COLOR);

    Row row1 = configurationSheet.createRow(0);
    Cell cell1 = row1.createCell(0);
    cell1.setCellValue(info);
    cell1.setCellStyle(cellStyle);

    Row row2 = configurationSheet.createRow(1);
    Cell cell2 = row2.createCell(0);
    cell2.setCellValue(configuration);
    cell2.setCellStyle(cellStyle);
    // Row 1 is 250 points tall and column 0 is 25600 units, which is 100 characters wide; line
    // breaks in the JSON show because the style wraps text.
    row2.setHeightInPoints(250);

    configurationSheet.setColumnWidth(0, 25600);

  }

  @Override
  public void finish() {
    try {
      workBook.write(outputStream);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      throw new UncheckedIOException(e);
    } finally {
      // The workbook is disposed and the stream closed whether or not the write succeeded; a
      // failure here is only logged, so a write error still reaches the caller.
      try {
        //Important: it is required to both close stream and dispose workbook
        workBook.dispose();
        outputStream.close();
      } catch (IOException e) {
        log.error(e.getMessage(), e);
      }
    }

    //clear all references
    workBook = null;
    // With the workbook, parameter and stream cleared, any later call other than init would fail.
    parameter = null;
    outputStream = null;
  }

  @Override
  public void addHeader() {
    // The header takes the current row, which is row 0 when called right after init.
    Row header = entriesSheet.createRow(currentRowNumber++);
    int colNumber = 0;
    for (ParameterLevelDto level : parameter.getInputLevels()) {
      Cell levelCell = header.createCell(colNumber++);
      CellValuePrefixValidator.validate(level.getLabel());
      levelCell.setCellValue(level.getLabel());
      levelCell.setCellStyle(headerInputLevelStyle);
    }
    // Output labels follow the input labels, matching the input/output split that setCellFormat
    // uses for data cells.
    for (ParameterLevelDto level : parameter.getOutputLevels()) {
      Cell levelCell = header.createCell(colNumber++);
      CellValuePrefixValidator.validate(level.getLabel());
      levelCell.setCellValue(level.getLabel());
      levelCell.setCellStyle(headerOutputLevelStyle);
    }
  }
}
