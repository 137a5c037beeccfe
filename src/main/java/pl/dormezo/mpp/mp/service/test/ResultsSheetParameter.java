/*
 * Carries the shared state used while writing test results into a streaming Excel workbook. The
 * constructor creates the four result fill styles and the header style once, and every cell reuses
 * them. Callers must set the headers, separator index and results index before using the header or
 * column-area methods. The headers are null and both indexes are 0 until then. Sheets are looked
 * up by name and created on first use. A cell's style is chosen from the verification type and the
 * test result type.
 */
package pl.dormezo.mpp.mp.service.test;

import java.awt.Color;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestResultType;

public class ResultsSheetParameter {

    private static final XSSFColor NONE_COLOR = new XSSFColor(new Color(242, 242, 242), null);
    private static final XSSFColor SUCCESS_COLOR = new XSSFColor(new Color(198, 239, 206), null);
    private static final XSSFColor FAILD_COLOR = new XSSFColor(new Color(255, 199, 206), null);
    private static final XSSFColor NO_EXPECTED_COLOR = new XSSFColor(new Color(223, 223, 0), null);

    private final List<TestCaseWithResult> testCases;
    private final SXSSFWorkbook workbook;
    private final VerificationType verificationType;
    private final CellStyle successStyle;
    private final CellStyle faildStyle;
    private final CellStyle noneStyle;
    private final CellStyle noExpectedStyle;
    private final CellStyle headerStyle;
    private List<String> headers;
    private int separatorCellIndex;
    private int resultsCellIndex;

    /**
     * Styles are built once here and shared, so writing many cells does not add a new style to the
     * workbook for each cell.
     */
    ResultsSheetParameter(List<TestCaseWithResult> testCases, SXSSFWorkbook workbook, VerificationType verificationType) {
        this.testCases = testCases;
        this.workbook = workbook;
        this.verificationType = verificationType;
        successStyle = createTestElementResultCellStyle(workbook, SUCCESS_COLOR);
        faildStyle = createTestElementResultCellStyle(workbook, FAILD_COLOR);
        noneStyle = createTestElementResultCellStyle(workbook, NONE_COLOR);
        noExpectedStyle = createTestElementResultCellStyle(workbook, NO_EXPECTED_COLOR);
        headerStyle = initHeaderStyle(workbook);
    }

    public Row createRow(String sheetName, int rownum) {
        Sheet sheet = getSheet(sheetName);
        return sheet.createRow(rownum);
    }

    /**
     * A name that is already present returns the existing sheet, so repeated calls with one name
     * all write into the same sheet.
     */
    private Sheet getSheet(String sheetName) {
        if (workbook.getSheet(sheetName) == null) {
            workbook.createSheet(sheetName);
        }
        return workbook.getSheet(sheetName);
    }

    /**
     * Throws `NullPointerException` if `setHeaders` has not been called yet.
     */
    int getHeaderSize() {
        return headers.size();
    }

    String getHeaderName(int cellIndex) {
        return headers.get(cellIndex);
    }

    void setColumnWidth(String sheetName, int cellIndex, int width) {
        getSheet(sheetName).setColumnWidth(cellIndex, width);
    }


    /**
     * Both bounds are exclusive. With separator 3 and results 7, columns 0 to 2 are attributes, 4
     * to 6 are expected values and 8 onward are results. Columns 3 and 7 fall in no area.
     */
    boolean isAttributeArea(int cellIndex) {
        return cellIndex < separatorCellIndex;
    }

    boolean isExpectedValueArea(int cellIndex) {
        return cellIndex > separatorCellIndex && cellIndex < resultsCellIndex;
    }

    boolean isResultsArea(int cellIndex) {
        return cellIndex > resultsCellIndex;
    }

    /**
     * Gives a solid fill in the given colour, a thin border on all four sides, and no wrapping, so
     * that result cells show as uniform coloured boxes.
     */
    private static CellStyle createTestElementResultCellStyle(SXSSFWorkbook workbook, XSSFColor color) {
        XSSFCellStyle style;
        style = (XSSFCellStyle) workbook.createCellStyle();
        style.setFillForegroundColor(color);
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setWrapText(false);
        return style;
    }

    private static CellStyle initHeaderStyle(SXSSFWorkbook workbook) {
        XSSFCellStyle style;
        style = (XSSFCellStyle) workbook.createCellStyle();
        style.setWrapText(true);
        return style;
    }

    /**
     * Checks run in order. Verification type `NONE` overrides any result and gives the grey style.
     * A non-null type other than `NO_EXPECTED` gets the success or failed style. `NO_EXPECTED`
     * gets yellow. A null result gets grey.
     */
    CellStyle getCellStyle(TestResultType resultType) {
        if (verificationType == VerificationType.NONE) {
            return noneStyle;
        } else if (isResultTypeNotNullAndNotNoExpected(resultType)) {
            return getCellStyleBasedOnResultType(resultType);
        } else {
            if (resultType == TestResultType.NO_EXPECTED) {
                return noExpectedStyle;
            } else {
                return noneStyle;
            }
        }
    }

    private boolean isResultTypeNotNullAndNotNoExpected(TestResultType resultType) {
        return resultType != null && resultType != TestResultType.NO_EXPECTED;
    }

    /**
     * Any type other than `SUCCESS` gets the failed style, including types not named here.
     */
    private CellStyle getCellStyleBasedOnResultType(TestResultType resultType) {
        return resultType == TestResultType.SUCCESS ? successStyle : faildStyle;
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
