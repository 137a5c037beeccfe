/*
 * Bundles what is needed to write a results sheet: the test cases, a streaming workbook, the
 * verification type, five cell styles built once in the constructor, and a header list with two
 * column indexes that are filled in later through setters. Callers must call setHeaders before
 * getHeaderSize, getHeaderName or getHeaders, and should set the separator and results indexes
 * before the area checks, because until then both indexes are 0. Sheets are created on first use
 * by name, and getCellStyle picks one of the shared styles from the verification type and a test
 * result type.
 */
package pl.dormezo.mpp.mp.test.packaging;

import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

import pl.dormezo.mpp.mp.service.test.VerificationType;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestResultType;

/**
 * Data type to store parameterized data for reading from xls file and creating or appending data to result sheet.
 */
public class ResultsSheetParameter {

    // #F2F2F2
    private static final XSSFColor NONE_COLOR = new XSSFColor(new byte[]{(byte) 0xF2, (byte) 0xF2, (byte) 0xF2});
    // #C6EFCE
    private static final XSSFColor SUCCESS_COLOR = new XSSFColor(new byte[]{(byte) 0xC6, (byte) 0xEF, (byte) 0xCE});
    // #FFC7CE
    private static final XSSFColor FAILD_COLOR = new XSSFColor(new byte[]{(byte) 0xFF, (byte) 0xC7, (byte) 0xCE});
    // #DFDF00
    private static final XSSFColor NO_EXPECTED_COLOR = new XSSFColor(new byte[]{(byte) 0xDF, (byte) 0xDF, 0});

    /**
     * Test cases, workbook and verification type are fixed at construction; only the headers and
     * the two indexes change afterwards.
     */
    private final List<TestCaseWithResult> testCases;
    private final SXSSFWorkbook workbook;
    private final VerificationType verificationType;

    /**
     * Each style is created once and reused for every cell, so writing many rows does not add a
     * new style to the workbook per cell.
     */
    private final CellStyle successStyle;
    private final CellStyle failedStyle;
    private final CellStyle noneStyle;
    private final CellStyle noExpectedStyle;
    private final CellStyle headerStyle;

    /**
     * Stays null until setHeaders is called.
     */
    private List<String> headers;
    /**
     * Column position of the separator between attribute and expected-value columns; 0 until set.
     */
    private int separatorCellIndex;
    /**
     * Column position of the separator before the result columns; 0 until set.
     */
    private int resultsCellIndex;

    public ResultsSheetParameter(List<TestCaseWithResult> testCases, SXSSFWorkbook workbook, VerificationType verificationType) {
        this.testCases = testCases;
        this.workbook = workbook;
        this.verificationType = verificationType;
        successStyle = createTestElementResultCellStyle(workbook, SUCCESS_COLOR);
        failedStyle = createTestElementResultCellStyle(workbook, FAILD_COLOR);
        noneStyle = createTestElementResultCellStyle(workbook, NONE_COLOR);
        noExpectedStyle = createTestElementResultCellStyle(workbook, NO_EXPECTED_COLOR);
        headerStyle = initHeaderStyle(workbook);
    }

    /**
     * Asks the sheet to create the row at rownum, creating the sheet first if the workbook has
     * none with that name.
     */
    public Row createRow(String sheetName, int rownum) {
        Sheet sheet = getSheet(sheetName);
        return sheet.createRow(rownum);
    }

    /**
     * Creates the sheet only when no sheet of that name exists, then looks it up again, so
     * repeated calls for one name return the same sheet.
     */
    private Sheet getSheet(String sheetName) {
        if (workbook.getSheet(sheetName) == null) {
            workbook.createSheet(sheetName);
        }
        return workbook.getSheet(sheetName);
    }

    public int getHeaderSize() {
        return headers.size();
    }

    public String getHeaderName(int cellIndex) {
        return headers.get(cellIndex);
    }

    public void setColumnWidth(String sheetName, int cellIndex, int width) {
        getSheet(sheetName).setColumnWidth(cellIndex, width);
    }

    /**
     * With separator 3 and results 6, columns 0 to 2 are attributes, 4 and 5 are expected values,
     * and 7 onward are results; columns 3 and 6 themselves belong to no area.
     */
    public boolean isAttributeArea(int cellIndex) {
        return cellIndex < separatorCellIndex;
    }

    public boolean isExpectedValueArea(int cellIndex) {
        return (cellIndex > separatorCellIndex && cellIndex < resultsCellIndex);
    }

    public boolean isResultsArea(int cellIndex) {
        return cellIndex > resultsCellIndex;
    }

    /**
     * The cast to XSSFCellStyle is needed to set an XSSFColor fill; the style gets a solid fill in
     * the given color, thin borders on all four sides and no text wrapping.
     */
    private static CellStyle createTestElementResultCellStyle(SXSSFWorkbook workbook, XSSFColor color) {
        XSSFCellStyle style = (XSSFCellStyle) workbook.createCellStyle();
        style.setFillForegroundColor(color);
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setWrapText(false);
        return style;
    }

    /**
     * Header cells only turn on wrapping, so long column names break onto several lines within the
     * column width.
     */
    private static CellStyle initHeaderStyle(SXSSFWorkbook workbook) {
        XSSFCellStyle style = (XSSFCellStyle) workbook.createCellStyle();
        style.setWrapText(true);
        return style;
    }

    /**
     * With verification NONE every cell gets the grey style whatever the result; otherwise SUCCESS
     * gives green, NO_EXPECTED gives yellow, any other non-null type gives red, and null falls
     * through to grey.
     */
    public CellStyle getCellStyle(TestResultType resultType) {
        if (verificationType == VerificationType.NONE) {
            return noneStyle;
        } else if (isResultTypeNotNullAndNotNoExpected(resultType)) {
            return getCellStyleBasedOnResultType(resultType);
        } else if (resultType == TestResultType.NO_EXPECTED) {
            return noExpectedStyle;
        }

        return noneStyle;
    }

    /**
     * Excluding NO_EXPECTED here keeps it out of the success/failed choice below, so it reaches
     * its own yellow style.
     */
    private boolean isResultTypeNotNullAndNotNoExpected(TestResultType resultType) {
        return resultType != null && resultType != TestResultType.NO_EXPECTED;
    }

    /**
     * Any type other than SUCCESS is shown as failed.
     */
    private CellStyle getCellStyleBasedOnResultType(TestResultType resultType) {
        return resultType == TestResultType.SUCCESS ? successStyle : failedStyle;
    }

    public List<TestCaseWithResult> getTestCases() {
        return testCases;
    }

    public SXSSFWorkbook getWorkbook() {
        return workbook;
    }

    public VerificationType getVerificationType() {
        return verificationType;
    }

    public CellStyle getHeaderStyle() {
        return headerStyle;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public void setSeparatorCellIndex(int separatorCellIndex) {
        this.separatorCellIndex = separatorCellIndex;
    }

    public void setResultsCellIndex(int resultsCellIndex) {
        this.resultsCellIndex = resultsCellIndex;
    }
}
