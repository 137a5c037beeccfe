/*
 * Builds an Excel workbook of test cases and their results and streams it to an output stream.
 * write opens a streaming workbook and processWrite fills it: first the results sheet, named by
 * the subclass through getSheetName, then a CONFIG sheet, then the workbook bytes go to the
 * stream. The results sheet's header row sets the column order and the column areas (arguments,
 * expected values, evaluated and diff results). Each test case row is then filled by checking
 * which area its column index falls in. ResultsSheetParameter carries the headers, the derived
 * separator and result indexes, styles and the verification type between these steps.
 */
package pl.dormezo.mpp.mp.test.packaging.writer;

import pl.dormezo.mpp.utils.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.CellValuePrefixValidator;
import pl.dormezo.mpp.mp.service.test.ColumnDelimiter;
import pl.dormezo.mpp.mp.service.test.OddsCalculator;
import pl.dormezo.mpp.mp.service.test.ResultValueConverter;
import pl.dormezo.mpp.mp.service.test.TestElementReaderWriterConfig;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;
import pl.dormezo.mpp.mp.test.packaging.Closable;
import pl.dormezo.mpp.mp.test.packaging.ResultsSheetParameter;
import pl.dormezo.mpp.mp.test.packaging.TestUtils;
import pl.dormezo.mpp.mp.test.packaging.writer.exception.WriteTestCaseException;

/**
 * Subclasses supply only the results sheet name; header layout, cell filling and the config sheet
 * are shared here.
 */
public abstract class AbstractWriter implements Closable {

    private static final Logger log = LoggerFactory.getLogger(AbstractWriter.class);

    /**
     * In SXSSF a window of -1 keeps every row in memory instead of flushing older rows to a
     * temporary file, so rows created earlier stay reachable.
     */
    private static final int ROW_ACCESS_WINDOW_SIZE = -1;

    /**
     * Used both when creating rows and when setting column widths, so it must return the same name
     * on every call.
     */
    abstract String getSheetName();

    /**
     * The workbook is closed by try-with-resources before the catch and finally run; any
     * IOException from filling or writing is rethrown as the unchecked WriteTestCaseException.
     */
    public void write(OutputStream out, List<TestCaseWithResult> testCases, TestElementReaderWriterConfig config) {
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE)) {
            processWrite(out, testCases, config, workbook);
        } catch (IOException e) {
            throw new WriteTestCaseException(e);
        } finally {
            // The stream is closed even when writing fails, so the caller must not write to it
            // afterwards.
            closeQuietly(out, log);
        }
    }

    /**
     * The results sheet must be complete before workbook.write, because the workbook is serialised
     * only once.
     */
    public void processWrite(OutputStream out, List<TestCaseWithResult> testCases, TestElementReaderWriterConfig config,
            SXSSFWorkbook workbook) throws IOException {
        addResultsSheet(new ResultsSheetParameter(testCases, workbook, config.getVerificationType()));
        addConfigSheet(config, workbook, testCases);
        workbook.write(out);
    }

    /**
     * Row 1 holds the verification type and row 2 the tolerance; the scope table, when present,
     * starts at row 5, leaving rows 0, 3 and 4 empty.
     */
    private void addConfigSheet(TestElementReaderWriterConfig configData, SXSSFWorkbook workbook,
            List<TestCaseWithResult> testCases) {
        Sheet config = workbook.createSheet("CONFIG");
        createValidationColumn(configData, config);
        createToleranceColumn(configData, config);
        createScopeDefinition(config, testCases);
    }

    private void createValidationColumn(TestElementReaderWriterConfig configData, Sheet config) {
        Row validationColumn = config.createRow(1);
        Cell validation = validationColumn.createCell(0);
        setCellValueAsString(validation, Messages.message("test.runner.export.resultVerificationActive"));
        validation = validationColumn.createCell(1);
        setCellValueAsString(validation, configData.getVerificationType());
    }

    private void createToleranceColumn(TestElementReaderWriterConfig configData, Sheet config) {
        Row toleranceColumn = config.createRow(2);
        Cell tolerance = toleranceColumn.createCell(0);
        setCellValueAsString(tolerance, Messages.message("test.runner.export.resultTolerance"));
        tolerance = toleranceColumn.createCell(1);
        // A null tolerance becomes an empty cell rather than the text "null" that
        // setCellValueAsString would otherwise produce.
        setCellValueAsString(tolerance, configData.getTolerance() == null ? "" : configData.getTolerance());
    }

    /**
     * The union of argument codes and element ids over all test cases is the reference scope; a
     * test case whose own sets differ from it is listed.
     */
    private void createScopeDefinition(Sheet config, List<TestCaseWithResult> testCases) {
        Set<String> allInputs = testCases.stream()
                .flatMap(tc -> tc.getTestCase().getTestArgumentsCodes().stream())
                .collect(Collectors.toSet());
        Set<String> allOutputs = testCases.stream()
                .flatMap(tc -> tc.getTestCase().getTestElements().stream())
                .map(TestElement::getId)
                .collect(Collectors.toSet());
        // When every test case covers the full union, no header and no rows are written, leaving
        // only the two config rows.
        if (shouldWriteScopeDefinition(testCases, allInputs, allOutputs)) {
            // Row 5 takes the header and each listed test case takes the next row, so rows stay
            // contiguous even when complete test cases are skipped.
            int rowNo = 5;
            writeScopeDefinitionHeader(config, rowNo++);
            for (TestCaseWithResult tc : testCases) {
                if (incompleteScope(tc.getTestCase(), allInputs, allOutputs)) {
                    writeTestCaseScope(config, tc, rowNo++);
                }
            }
        }
    }

    private boolean shouldWriteScopeDefinition(List<TestCaseWithResult> testCases, Set<String> allInputs,
            Set<String> allOutputs) {
        return testCases.stream()
                .map(TestCaseWithResult::getTestCase)
                .anyMatch(tc -> incompleteScope(tc, allInputs, allOutputs));
    }

    /**
     * A test case counts as incomplete if either its arguments or its element ids differ from the
     * union, for example when it lacks one input that another test case has.
     */
    private boolean incompleteScope(TestCase tc, Set<String> allInputs, Set<String> allOutputs) {
        return incompleteInput(tc, allInputs) || incompleteOutput(tc, allOutputs);
    }

    private boolean incompleteInput(TestCase tc, Set<String> allInputs) {
        return !tc.getTestArgumentsCodes().equals(allInputs);
    }

    private boolean incompleteOutput(TestCase tc, Set<String> allOutputs) {
        return !tc.getTestElementIds().equals(allOutputs);
    }

    private void writeScopeDefinitionHeader(Sheet config, int rowNo) {
        Row header = config.createRow(rowNo);
        Cell name = header.createCell(0, CellType.STRING);
        name.setCellValue("SCOPE DEFINITION");
    }

    /**
     * The layout is: name in column 0, then one column per argument code, then "#", then the
     * shortened element ids. For two inputs and one output that fills columns 0 to 4.
     */
    private void writeTestCaseScope(Sheet config, TestCaseWithResult testCase, int rowNo) {
        Row row = config.createRow(rowNo);
        Cell name = row.createCell(0, CellType.STRING);
        name.setCellValue(testCase.getTestCaseName());

        // Starting at 0 and incrementing before each write puts the first argument in column 1,
        // right after the name.
        int colIndex = 0;
        for (String input : testCase.getTestCase().getTestArgumentsCodes()) {
            colIndex++;
            Cell cell = row.createCell(colIndex, CellType.STRING);
            cell.setCellValue(input);
        }

        // The "#" column separates inputs from outputs, so the output count on each row depends on
        // that row's input count.
        colIndex++;
        Cell sep = row.createCell(colIndex, CellType.STRING);
        sep.setCellValue("#");

        for (String output : testCase.getTestCase().getTestElementIds()) {
            colIndex++;
            Cell cell = row.createCell(colIndex, CellType.STRING);
            String desc = createTestElementName(output);
            cell.setCellValue(desc);
        }
    }

    /**
     * Every text cell goes through here, so the prefix validator sees every value written to both
     * sheets.
     */
    private void setCellValueAsString(Cell cell, Object value) {
        // String.valueOf turns null into the text "null"; callers that want an empty cell pass ""
        // themselves.
        String sValue = String.valueOf(value);
        CellValuePrefixValidator.validate(sValue);
        cell.setCellType(CellType.STRING);
        cell.setCellValue(sValue);
    }

    /**
     * Headers must be set before the separator and results indexes are derived from them, and all
     * of these must be in place before the header row and the test case rows are filled, because
     * the area checks depend on them.
     */
    void addResultsSheet(ResultsSheetParameter parameterObject) {

        parameterObject.setHeaders(prepareSheetHeaders(parameterObject.getTestCases()));
        // These indexes split the header list into the argument, expected value and results areas.
        parameterObject.setSeparatorCellIndex(TestUtils.getSeparatorIndex(parameterObject.getHeaders()));
        parameterObject.setResultsCellIndex(TestUtils.getResultsIndex(parameterObject.getHeaders()));
        fillSheetHeader(parameterObject);
        fillTestCases(parameterObject);
    }

    /**
     * Sets remove duplicates across test cases, so each argument and element gets exactly one
     * column even when many test cases share it.
     */
    private List<String> prepareSheetHeaders(List<TestCaseWithResult> testCases) {
        Set<String> parameters = new HashSet<>();
        Set<String> elements = new HashSet<>();

        testCases.forEach(testCaseWithResult -> fillParametersAndElements(parameters, elements, testCaseWithResult));
        // The evaluated list iterates the same unmodified HashSet, so its pairs follow the same
        // order as the element columns.
        List<String> evaluated = createEvaluatedList(elements);
        return createBaseHeaderList(parameters, elements, evaluated);
    }

    private void fillParametersAndElements(Set<String> parameters, Set<String> elements,
            TestCaseWithResult testCaseWithResult) {
        TestCase testCase = testCaseWithResult.getTestCase();
        parameters.addAll(testCase.getTestArgumentsCodes());
        elements.addAll(testCase.getTestElementIds());
    }

    /**
     * Each element yields two consecutive columns. Element "X" gives "Evaluated:X" followed by
     * "Diff:X".
     */
    private List<String> createEvaluatedList(Set<String> elements) {
        List<String> evaluated = new ArrayList<>();
        for (String elementName : elements) {
            evaluated.add("Evaluated:" + elementName);
            evaluated.add("Diff:" + elementName);
        }
        return evaluated;
    }

    /**
     * Final order: test name, arguments, "#", elements, "##", evaluated/diff pairs. Arguments and
     * elements appear in HashSet order, not in test case order.
     */
    private List<String> createBaseHeaderList(Set<String> parameters, Set<String> elements, List<String> evaluated) {
        List<String> list = new ArrayList<>(parameters);
        // The localized test name header is inserted at index 0, so argument columns start at
        // index 1.
        list.add(0, Messages.message("test.runner.export.test.name"));
        list.add("#");
        list.addAll(elements);
        list.add("##");
        list.addAll(evaluated);
        return list;
    }

    /**
     * Header cells are written on row 0; test case rows start at 1 in fillTestCases.
     */
    private void fillSheetHeader(ResultsSheetParameter parameterObject) {
        Row headerRow = parameterObject.createRow(getSheetName(), 0);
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

    /**
     * Widths are in units of 1/256 of a character, so separator columns get 5 characters and all
     * other columns 15.
     */
    private void setProperColumnWidth(ResultsSheetParameter parameterObject, int cellIndex, String headerName) {
        if ("#".equals(headerName) || "##".equals(
                headerName)) {
            parameterObject.setColumnWidth(getSheetName(), cellIndex, 1280);
        } else {
            parameterObject.setColumnWidth(getSheetName(), cellIndex, 3840);
        }
    }

    /**
     * Only the displayed header text is shortened; the full names stay in the parameter object and
     * are used later to look up values.
     */
    private void fillCellWithProperValue(ResultsSheetParameter parameterObject, int cellIndex, String headerName,
            Cell cell) {
        Object properValue = headerName;
        if (parameterObject.isExpectedValueArea(cellIndex)) {
            properValue = createTestElementName(headerName);
        } else if (parameterObject.isResultsArea(cellIndex)) {
            properValue = evaluatedDiffElementName(headerName);
        }
        setCellValueAsString(cell, properValue);
    }

    /**
     * Splits "Evaluated:ABCDEF@x" into prefix and element, shortens the element and rejoins it as
     * "Evaluated:ABC@x". The name must contain a ':' followed by a non-empty part.
     */
    private Object evaluatedDiffElementName(String fullName) {
        String[] prefixAndElement = StringUtils.split(fullName, ":");
        Object testElementName = createTestElementName(prefixAndElement[1]);
        return prefixAndElement[0] + ":" + testElementName;
    }

    /**
     * Names without "@" are returned unchanged. "ABCDEF@x1" becomes "ABC@x1", keeping the first
     * three characters before "@" and the part after it.
     */
    private String createTestElementName(String fullName) {
        if (!fullName.contains("@")) {
            return fullName;
        }
        String[] typeAndElement = StringUtils.split(fullName, "@");
        // The part before "@" must have at least three characters. With several "@",
        // StringUtils.split keeps only the first two non-empty tokens.
        String subTypeAndElement = typeAndElement[0].substring(0, 3);
        return subTypeAndElement + "@" + typeAndElement[1];
    }

    /**
     * Rows follow the order of the test case list, one per test case, starting below the header at
     * row 1.
     */
    private void fillTestCases(ResultsSheetParameter parameterObject) {
        int rowIndex = 1;
        for (TestCaseWithResult testCaseWithResult : parameterObject.getTestCases()) {
            TestCase testCase = testCaseWithResult.getTestCase();
            TestCaseResult testCaseResult = testCaseWithResult.getTestResult();
            Row caseRow = parameterObject.createRow(getSheetName(), rowIndex);
            fillRow(parameterObject, testCase, testCaseResult, caseRow);
            rowIndex++;
        }
    }

    /**
     * Each row is filled across the full header width, so every column gets a cell even when the
     * test case has no value for it.
     */
    private void fillRow(ResultsSheetParameter parameterObject, TestCase testCase, TestCaseResult testCaseResult,
            Row caseRow) {
        createAndFillFirstNameCell(testCase, caseRow);
        //first columns - test case name must be skipped
        for (int cellIndex = 1; cellIndex < parameterObject.getHeaderSize(); cellIndex++) {
            String name = parameterObject.getHeaderName(cellIndex);
            Cell cell = caseRow.createCell(cellIndex);
            // The area checks run in this order, and any index outside all three areas is treated
            // as a separator column.
            if (parameterObject.isAttributeArea(cellIndex)) {
                fillArgumentValue(testCase, name, cell);
            } else if (parameterObject.isExpectedValueArea(cellIndex)) {
                //expected value
                fillExpectedValue(testCase, name, cell);
            } else if (parameterObject.isResultsArea(cellIndex)) {
                //result and diff values
                fillResultAndDiffValue(parameterObject, testCase, testCaseResult, name, cell);
            } else {
                //separator
                setCellValueAsString(cell, "");
            }
        }
    }

    /**
     * A test case without this argument gets an empty string, so a missing value shows as a blank
     * cell.
     */
    private void fillArgumentValue(TestCase testCase, String name, Cell cell) {
        TestArgument parameter = testCase.getTestArgument(name);
        String cellValue = parameter != null ? parameter.getValue() : "";
        setCellValueAsString(cell, cellValue);
    }

    private void createAndFillFirstNameCell(TestCase testCase, Row caseRow) {
        Cell testNameCell = caseRow.createCell(0);
        setCellValueAsString(testNameCell, testCase.getName());
    }

    /**
     * The element is looked up by the full, unshortened name after the colon, which matches the
     * header entry from createEvaluatedList.
     */
    private void fillResultAndDiffValue(ResultsSheetParameter parameterObject, TestCase testCase,
            TestCaseResult testCaseResult, String name, Cell cell) {
        // After the split, index 0 is "Evaluated" or "Diff" and index 1 is the element id.
        String[] subTypeAndElementName = name.split(":");
        TestElement element = testCase.getTestElement(subTypeAndElementName[1]);
        // Only the element and the test case result are checked here. The element result itself
        // may still be null and is handled by each branch.
        if (isElementInColumnWithResults(testCaseResult, element)) {
            TestElementResult elementResult = testCaseResult.getTestElementResult(element);
            // The subtype has lost its colon, so "Evaluated" is contained in "Evaluated:" while
            // "Diff" is not.
            if (isEvaluatedColumn(subTypeAndElementName[0])) {
                //result value
                fillResultValue(parameterObject, cell, elementResult, testCase.getColumnDelimiter());
            } else {
                //diff value
                fillDiffValue(parameterObject, testCase, cell, element, elementResult);
            }
        } else {
            //empty cell
            createEmptyResultCell(parameterObject, cell);
        }
    }

    /**
     * The calculator compares the expected value with the actual value, which may be null, using
     * the test case's delimiter and the sheet's verification type.
     */
    private void fillDiffValue(ResultsSheetParameter parameterObject, TestCase testCase, Cell cell,
            TestElement element, TestElementResult elementResult) {
        Object odds =
                OddsCalculator.calculate(element.getExpectedValue(), getResultValue(elementResult), testCase.getColumnDelimiter(),
                        parameterObject.getVerificationType());
        // A null from the calculator is shown as the localized "not calculated" text instead of an
        // empty cell.
        Object resultObject = odds == null ? Messages.message("test.runner.export.notCalculated") : odds;
        setCellValueAsString(cell, resultObject);
    }

    /**
     * Static null guard, needed because the diff branch can run without an element result.
     */
    private static Object getResultValue(TestElementResult elementResult) {
        return elementResult == null ? null : elementResult.getResultValue();
    }

    private boolean isElementInColumnWithResults(TestCaseResult testCaseResult, TestElement element) {
        return element != null && testCaseResult != null;
    }

    /**
     * Also true for an empty subtype, because every string contains "".
     */
    private boolean isEvaluatedColumn(String subType) {
        return "Evaluated:".contains(subType);
    }

    /**
     * Empty result cells get the style chosen for a null result type, so they stay visually
     * distinct from filled results.
     */
    private void createEmptyResultCell(ResultsSheetParameter parameterObject, Cell cell) {
        setCellValueAsString(cell, "");
        cell.setCellStyle(parameterObject.getCellStyle(null));
    }

    /**
     * A test case with a result that has no entry for this element gets an empty styled cell
     * instead of a converted value.
     */
    private void fillResultValue(ResultsSheetParameter parameterObject, Cell cell, TestElementResult elementResult,
            ColumnDelimiter columnDelimiter) {
        if (elementResult != null) {
            createResultCell(parameterObject, cell, elementResult, columnDelimiter);
        } else {
            createEmptyResultCell(parameterObject, cell);
        }
    }

    /**
     * The cell style depends on the result type, so matching and non-matching results can be told
     * apart visually.
     */
    private void createResultCell(ResultsSheetParameter parameterObject, Cell cell, TestElementResult elementResult,
            ColumnDelimiter columnDelimiter) {
        TestResultType resultType = elementResult.getResultType();
        String resultValue = ResultValueConverter.convertToString(elementResult.getResultValue(), columnDelimiter);
        setCellValueAsString(cell, resultValue);
        cell.setCellStyle(parameterObject.getCellStyle(resultType));
    }

    /**
     * When the element or its expected value is null, the cell is created by fillRow but left
     * without any value or style.
     */
    private void fillExpectedValue(TestCase testCase, String name, Cell cell) {
        TestElement element = testCase.getTestElement(name);
        if (element != null && element.getExpectedValue() != null) {
            setCellValueAsString(cell, element.getExpectedValue());
        }
    }
}
