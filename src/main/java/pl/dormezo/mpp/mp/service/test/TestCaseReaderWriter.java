/*
 * Reads and writes test-case workbooks in the XLSX format. Reading opens the package, finds the
 * CASES sheet id and counts its data rows. It then streams CASES as data and afterwards CONFIG as
 * config through TestCaseImportService, and reports success or failure to the handler. Writing
 * fills a streaming workbook with a CASES sheet whose columns come from every test case's
 * arguments and elements, then a CONFIG sheet with the verification type and tolerance. The CASES
 * header runs: test name, argument codes, "#", element ids, "##", then an Evaluated:/Diff: pair
 * per element. ResultsSheetParameter uses the "#" and "##" positions to decide how each column is
 * filled.
 */
package pl.dormezo.mpp.mp.service.test;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import io.oblevik.runtime.exception.ImportException;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;
import pl.dormezo.mpp.utils.Messages;

@Component
public class TestCaseReaderWriter {

    private static final Logger log = LoggerFactory.getLogger(TestCaseReaderWriter.class);
    private static final String AT_CHAR = "@";
    private static final String COLON_CHAR = ":";
    private static final String DIFF = "Diff:";
    private static final String EVALUATED = "Evaluated:";
    private static final String RESULT_SHEET_NAME = "CASES";
    private static final String SHEET_CONFIG_NAME = "CONFIG";
    /**
     * For POI's SXSSFWorkbook, -1 means an unlimited row window, so no rows are flushed to disk
     * and every written row stays in memory until the workbook is written.
     */
    private static final int ROW_ACCESS_WINDOW_SIZE = -1;
    private TestCaseImportService importService;

    @Autowired
    public TestCaseReaderWriter(TestCaseImportService importService) {
        this.importService = importService;
    }

    /**
     * Exceptions are never rethrown. An ImportException, such as a missing CASES or CONFIG sheet,
     * is reported with read count 0, and any other exception with -1. The input is closed in every
     * case, so the caller can learn the outcome only through the handler.
     */
    public void read(InputStream input, TestCaseReadingHandler handler) {
        try {
            processRead(input, handler);
        } catch (ImportException e) {
            log.error("", e);
            readingFailed(handler, e, 0);
        } catch (Exception e) {
            log.error("", e);
            readingFailed(handler, e, -1);
        } finally {
            closeQuietly(input);
        }
    }

    private void processRead(InputStream input, TestCaseReadingHandler handler) throws IOException, OpenXML4JException {
        OPCPackage pkg = OPCPackage.open(input);
        try {
            XSSFReader reader = new XSSFReader(pkg);
            String dataSheetId = getDataSheetId(reader);
            // The CASES sheet is opened once just to count rows and opened again for reading, so
            // the total is known before the first row reaches the handler.
            int total = getTotalValue(reader, dataSheetId);
            log.debug("Reading test cases started, total: {}", total);
            startReadTestCases(handler, total, reader, dataSheetId);
            // The success count is the pre-counted total, not a count of rows the handler actually
            // processed.
            readingSucceed(handler, total);
            log.debug("Reading test cases finished");
        } finally {
            // revert closes the package without saving anything back, which suits a read-only pass
            // and runs even when reading fails.
            pkg.revert();
        }
    }

    private String getDataSheetId(XSSFReader reader) throws IOException, InvalidFormatException {
        InputStream workbookInputStream = reader.getWorkbookData();
        return importService.validateExcelBySheetName(workbookInputStream, RESULT_SHEET_NAME);
    }

    private int getTotalValue(XSSFReader reader, String dataSheetId) throws IOException, InvalidFormatException {
        InputStream dataSheetStream = reader.getSheet(dataSheetId);
        int total = importService.countDataRows(dataSheetStream);
        dataSheetStream.close();
        return total;
    }

    /**
     * The order is fixed: CASES is read first with the total, then CONFIG with a null total, and
     * the null is what makes readProperCase choose readConfig. A workbook without CONFIG fails
     * only after every case has already been passed to the handler.
     */
    private void startReadTestCases(TestCaseReadingHandler handler, int total, XSSFReader reader, String dataSheetId) throws IOException, InvalidFormatException {
        processSharedStrings(handler, total, reader, dataSheetId);
        dataSheetId = updatedDataSheetName(reader);
        processSharedStrings(handler, null, reader, dataSheetId);
    }

    /**
     * Each pass opens fresh shared-strings and sheet streams, because the streams from the
     * previous pass have already been read to the end.
     */
    private void processSharedStrings(TestCaseReadingHandler handler, Integer total, XSSFReader reader, String dataSheetId) throws IOException, InvalidFormatException {
        InputStream sharedStringsStream = reader.getSharedStringsData();
        InputStream dataSheetStream = reader.getSheet(dataSheetId);
        readProperCase(handler, total, dataSheetStream, sharedStringsStream);
        dataSheetStream.close();
        sharedStringsStream.close();
    }

    private void readProperCase(TestCaseReadingHandler handler, Integer total, InputStream dataSheetStream, InputStream sharedStringsStream) {
        if (total != null) {
            importService.readData(dataSheetStream, sharedStringsStream, handler, total);
        } else {
            importService.readConfig(dataSheetStream, sharedStringsStream, handler);
        }
    }

    private String updatedDataSheetName(XSSFReader reader) throws IOException, InvalidFormatException {
        InputStream workbookInputStream = reader.getWorkbookData();
        String dataSheetId = importService.validateExcelBySheetName(workbookInputStream, SHEET_CONFIG_NAME);
        return dataSheetId;
    }

    /**
     * The workbook is closed by try-with-resources, and an IOException is wrapped in
     * WriteTestCaseException. The output stream is always closed afterwards, so the caller cannot
     * write anything more to it.
     */
    public void write(OutputStream out, List<TestCaseWithResult> testCases, TestCaseReaderWriterConfig config) {
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE)) {
            processWrite(out, testCases, config, workbook);
        } catch (IOException e) {
            throw new WriteTestCaseException(e);
        } finally {
            closeQuietly(out);
        }
    }

    private void processWrite(OutputStream out, List<TestCaseWithResult> testCases, TestCaseReaderWriterConfig config, SXSSFWorkbook workbook) throws IOException {
        // The results sheet is created first, so CASES comes before CONFIG in the written
        // workbook.
        addResultsSheet(new ResultsSheetParameter(testCases, workbook, config.getVerificationType()));
        addConfigSheet(config, workbook);
        workbook.write(out);
    }

    private void addResultsSheet(ResultsSheetParameter parameterObject) {
        // The headers must be set before the separator and results indexes are computed from them.
        // Both indexes must exist before any cell is filled, because the area checks depend on
        // them.
        parameterObject.setHeaders(prepareSheetHeaders(parameterObject.getTestCases()));
        parameterObject.setSeparatorCellIndex(TestUtils.getSeparatorIndex(parameterObject.getHeaders()));
        parameterObject.setResultsCellIndex(TestUtils.getResultsIndex(parameterObject.getHeaders()));
        fillSheetHeader(parameterObject);
        fillTestCases(parameterObject);
    }

    private void fillTestCases(ResultsSheetParameter parameterObject) {
        // Data rows start at 1 because row 0 holds the header.
        int rowIndex = 1;
        for (TestCaseWithResult testCaseWithResult : parameterObject.getTestCases()) {
            TestCase testCase = testCaseWithResult.getTestCase();
            TestCaseResult testCaseResult = testCaseWithResult.getTestResult();
            Row caseRow = parameterObject.createRow(RESULT_SHEET_NAME, rowIndex);
            fillRow(parameterObject, testCase, testCaseResult, caseRow);
            rowIndex++;
        }
    }

    /**
     * Column 0 always holds the test name. Each other column is filled according to its area, and
     * a column outside every area gets an empty string.
     */
    private void fillRow(ResultsSheetParameter parameterObject, TestCase testCase, TestCaseResult testCaseResult, Row caseRow) {
        createAndFillFirstNameCell(testCase, caseRow);
        for (int cellIndex = 1; cellIndex < parameterObject.getHeaderSize(); cellIndex++) {
            String name = parameterObject.getHeaderName(cellIndex);
            Cell cell = caseRow.createCell(cellIndex);
            if (parameterObject.isAttributeArea(cellIndex)) {
                fillArgumentValue(testCase, name, cell);
            } else if (parameterObject.isExpectedValueArea(cellIndex)) {
                // In the expected-value area, a missing element or expected value leaves the
                // created cell blank rather than setting it to an empty string.
                fillExpectedValue(testCase, name, cell);
            } else if (parameterObject.isResultsArea(cellIndex)) {
                fillResultAndDiffValue(parameterObject, testCase, testCaseResult, name, cell);
            } else {
                setCellValueAsString(cell, "");
            }
        }
    }

    private void fillArgumentValue(TestCase testCase, String name, Cell cell) {
        TestArgument parameter = testCase.getTestArgument(name);
        // A test case without this argument gets an empty string, so every row has a value in each
        // argument column.
        String cellValue = parameter != null ? parameter.getValue() : "";
        setCellValueAsString(cell, cellValue);
    }

    private void createAndFillFirstNameCell(TestCase testCase, Row caseRow) {
        Cell testNameCell = caseRow.createCell(0);
        setCellValueAsString(testNameCell, testCase.getName());
    }

    private void fillResultAndDiffValue(ResultsSheetParameter parameterObject, TestCase testCase, TestCaseResult testCaseResult, String name, Cell cell) {
        // A results header such as "Diff:e1" splits into ["Diff", "e1"]; index 0 is the column
        // kind and index 1 is the element id.
        String[] subTypeAndElementName = name.split(COLON_CHAR);
        TestElement element = testCase.getTestElement(subTypeAndElementName[1]);
        // When either the element or the whole test result is missing, the cell is written empty
        // with the style used for no result type.
        if (isElementInColumnWithResults(testCaseResult, element)) {
            TestElementResult elementResult = testCaseResult.getTestElementResult(element);
            if (isEvaluatedColumn(subTypeAndElementName[0])) {
                fillResultValue(parameterObject, cell, elementResult, testCase.getColumnDelimiter());
            } else {
                fillDiffValue(parameterObject, testCase, cell, element, elementResult);
            }
        } else {
            createEmptyResultCell(parameterObject, cell);
        }
    }

    private void fillDiffValue(ResultsSheetParameter parameterObject, TestCase testCase, Cell cell, TestElement element, TestElementResult elementResult) {
        if (elementResult == null) {
            createEmptyResultCell(parameterObject, cell);
            return;
        }
        // The expected and actual values are compared using the test case's column delimiter and
        // the configured verification type. A null outcome is written as the localized "not
        // calculated" message.
        Object odds = OddsCalculator.calculate(element.getExpectedValue(), elementResult.getResultValue(),
                testCase.getColumnDelimiter(), parameterObject.getVerificationType());
        Object resultObject = odds == null ? Messages.message("test.runner.export.notCalculated") : odds;
        setCellValueAsString(cell, resultObject);
    }

    private boolean isElementInColumnWithResults(TestCaseResult testCaseResult, TestElement element) {
        return element != null && testCaseResult != null;
    }

    private boolean isEvaluatedColumn(String subType) {
        // This checks whether "Evaluated:" contains the split prefix: "Evaluated" matches and
        // "Diff" does not, so every other prefix counts as a Diff column.
        return EVALUATED.contains(subType);
    }

    private void createEmptyResultCell(ResultsSheetParameter parameterObject, Cell cell) {
        setCellValueAsString(cell, "");
        // getCellStyle(null) gives the style for cells that have no result type.
        cell.setCellStyle(parameterObject.getCellStyle(null));
    }

    private void fillResultValue(ResultsSheetParameter parameterObject, Cell cell, TestElementResult elementResult, ColumnDelimiter columnDelimiter) {
        if (elementResult != null) {
            createResultCell(parameterObject, cell, elementResult, columnDelimiter);
        } else {
            createEmptyResultCell(parameterObject, cell);
        }
    }

    private void createResultCell(ResultsSheetParameter parameterObject, Cell cell, TestElementResult elementResult, ColumnDelimiter columnDelimiter) {
        TestResultType resultType = elementResult.getResultType();
        // The result value is turned into text using the test case's column delimiter, and the
        // cell style is chosen from the result type.
        String resultValue = ResultValueConverter.convertToString(elementResult.getResultValue(), columnDelimiter);
        setCellValueAsString(cell, resultValue);
        cell.setCellStyle(parameterObject.getCellStyle(resultType));
    }

    private void fillExpectedValue(TestCase testCase, String name, Cell cell) {
        TestElement element = testCase.getTestElement(name);
        if (element != null && element.getExpectedValue() != null) {
            setCellValueAsString(cell, element.getExpectedValue());
        }
    }

    private void fillSheetHeader(ResultsSheetParameter parameterObject) {
        Row headerRow = parameterObject.createRow(RESULT_SHEET_NAME, 0);
        for (int cellIndex = 0; cellIndex < parameterObject.getHeaderSize(); cellIndex++) {
            String headerName = parameterObject.getHeaderName(cellIndex);
            setProperColumnWidth(parameterObject, cellIndex, headerName);
            Cell cell = createCell(parameterObject, headerRow, cellIndex);
            fillCellWithProperValue(parameterObject, cellIndex, headerName, cell);
        }
    }

    private Cell createCell(ResultsSheetParameter parameterObject, Row headerRow, int cellIndex) {
        Cell cell = headerRow.createCell(cellIndex);
        cell.setCellStyle(parameterObject.getHeaderStyle());
        return cell;
    }

    private void setProperColumnWidth(ResultsSheetParameter parameterObject, int cellIndex, String headerName) {
        // The "#" and "##" marker columns get a third of the width of every other column (1280
        // against 3840).
        if ("#".equals(headerName)
                || "##".equals(headerName)) {
            parameterObject.setColumnWidth(RESULT_SHEET_NAME, cellIndex, 1280);
        } else {
            parameterObject.setColumnWidth(RESULT_SHEET_NAME, cellIndex, 3840);
        }
    }

    private void fillCellWithProperValue(ResultsSheetParameter parameterObject, int cellIndex, String headerName, Cell cell) {
        // Header text is shortened only in the expected-value and results areas; all other headers
        // are written as they are.
        Object properValue = headerName;
        if (parameterObject.isExpectedValueArea(cellIndex)) {
            properValue = createTestElementName(headerName);
        } else if (parameterObject.isResultsArea(cellIndex)) {
            properValue = evaluatedDiffElementName(headerName);
        }
        setCellValueAsString(cell, properValue);
    }

    /**
     * Example: "Diff:ABCDEF@e1" splits into ["Diff", "ABCDEF@e1"], and createTestElementName turns
     * the second part into "ABC@e1", giving "Diff:ABC@e1".
     */
    private Object evaluatedDiffElementName(String fullName) {
        String[] prefixAndElement = StringUtils.split(fullName, COLON_CHAR);
        Object testElementName = createTestElementName(prefixAndElement[1]);
        return prefixAndElement[0] + COLON_CHAR + testElementName;
    }

    /**
     * This needs an "@" with at least three characters before it, otherwise an index exception is
     * thrown. Example: "ABCDEF@e1" becomes "ABC@e1".
     */
    private Object createTestElementName(String fullName) {
        String[] typeAndElement = StringUtils.split(fullName, AT_CHAR);
        String subTypeAndElement = typeAndElement[0].substring(0, 3);
        return subTypeAndElement + AT_CHAR + typeAndElement[1];
    }

    /**
     * Row 0 of CONFIG is left empty. Row 1 holds the verification label and value, and row 2 holds
     * the tolerance label and value, each with the label in column 0.
     */
    private void addConfigSheet(TestCaseReaderWriterConfig configData, SXSSFWorkbook workbook) {
        Sheet config = workbook.createSheet(SHEET_CONFIG_NAME);
        createValidationColumn(configData, config);
        createToleranceColumn(configData, config);
    }

    private void createValidationColumn(TestCaseReaderWriterConfig configData, Sheet config) {
        Row validationColumn = config.createRow(1);
        Cell validation = validationColumn.createCell(0);
        setCellValueAsString(validation, Messages.message("test.runner.export.resultVerificationActive"));
        validation = validationColumn.createCell(1);
        setCellValueAsString(validation, configData.getVerificationType());
    }

    private void createToleranceColumn(TestCaseReaderWriterConfig configData, Sheet config) {
        Row toleranceColumn = config.createRow(2);
        Cell tolerance = toleranceColumn.createCell(0);
        setCellValueAsString(tolerance, Messages.message("test.runner.export.resultTolerance"));
        tolerance = toleranceColumn.createCell(1);
        // A null tolerance is written as an empty cell rather than the text "null".
        setCellValueAsString(tolerance, configData.getTolerance() == null ? "" : configData.getTolerance());
    }

    private List<String> prepareSheetHeaders(List<TestCaseWithResult> testCases) {
        // Sets merge duplicate codes and ids across test cases. Column order therefore follows
        // HashSet iteration order, not the order of the input list.
        Set<String> parameters = new HashSet<>();
        Set<String> elements = new HashSet<>();
        testCases.forEach(testCaseWithResult -> fillParametersAndElements(parameters, elements, testCaseWithResult));
        List<String> evaluated = createEvaluatedList(elements);
        return createBaseHeaderList(parameters, elements, evaluated);
    }

    private void fillParametersAndElements(Set<String> parameters, Set<String> elements, TestCaseWithResult testCaseWithResult) {
        TestCase testCase = testCaseWithResult.getTestCase();
        parameters.addAll(testCase.getTestArgumentsCodes());
        elements.addAll(testCase.getTestElementIds());
    }

    /**
     * Each element id gives two headers, for example "e1" gives "Evaluated:e1" then "Diff:e1". The
     * pairs follow the same set iteration order as the element columns.
     */
    private List<String> createEvaluatedList(Set<String> elements) {
        List<String> evaluated = new ArrayList<>();
        for (String elementName : elements) {
            evaluated.add(EVALUATED + elementName);
            evaluated.add(DIFF + elementName);
        }
        return evaluated;
    }

    /**
     * Example: parameters {a} and elements {e1} give [test name, a, #, e1, ##, Evaluated:e1,
     * Diff:e1].
     */
    private List<String> createBaseHeaderList(Set<String> parameters, Set<String> elements, List<String> evaluated) {
        List<String> list = new ArrayList<>(parameters);
        list.add(0, Messages.message("test.runner.export.test.name"));
        list.add("#");
        list.addAll(elements);
        list.add("##");
        list.addAll(evaluated);
        return list;
    }

    /**
     * Every value is stored as a string cell through String.valueOf, so numbers become text and a
     * null becomes the text "null".
     */
    private void setCellValueAsString(Cell cell, Object value) {
        cell.setCellType(CellType.STRING);
        cell.setCellValue(String.valueOf(value));
    }

    /**
     * A null handler is allowed; the outcome is then only logged or dropped.
     */
    private void readingSucceed(TestCaseReadingHandler handler, int readCount) {
        if (handler != null) {
            handler.readingSucceed(readCount);
        }
    }

    private void readingFailed(TestCaseReadingHandler handler, Throwable e, int readCount) {
        if (handler != null) {
            handler.readingFailed(e, readCount);
        }
    }

    /**
     * Failures while closing are logged at debug level and swallowed, so they never hide the
     * result of a read or write.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ex) {
            log.debug("Error to close resource", ex);
        }
    }
}
