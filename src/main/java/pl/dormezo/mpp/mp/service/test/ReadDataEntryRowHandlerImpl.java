/*
 * Builds TestCase objects from data-sheet rows. The first row supplies the headers and, through
 * TestUtils, the separator and results column positions. Each later non-empty row becomes a test
 * case: it is named from its first cell and given any scope definition the handler holds for that
 * name. Cells left of the separator then become inputs and cells between the separator and the
 * results column become expected outputs. Each finished case goes to handler.testCaseRead with a
 * progress count.
 */
package pl.dormezo.mpp.mp.service.test;

import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.model.DomainAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.ExcelRowHandler;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestElementType;
import pl.dormezo.mpp.mp.test.TestElementUid;
import pl.dormezo.mpp.mp.test.packaging.TestUtils;

class ReadDataEntryRowHandlerImpl implements ExcelRowHandler {

  private static final Logger log = LoggerFactory.getLogger(ReadDataEntryRowHandlerImpl.class);
  private static final int TEST_NAME_ROW_POSITION = 0;
  private static final String DEFAULT_TEST_CASE_NAME = "Test case %d";

  /**
   * Counts the header row too, so it is 1 when the first data row arrives and that row's fallback
   * name is "Test case 1". The value passed to testCaseRead is the number of data rows read plus
   * one.
   */
  private int currentRow;
  private List<String> headers;
  private int separatorCellIndex;
  private int resultCellIndex;
  private final TestElementResolver resolver;
  private final DomainCacheService dcService;
  private final TestElementReadingHandler handler;
  private final int total;
  private final String profileCode;
  private final PerspectiveProvider perspectiveProvider;

  ReadDataEntryRowHandlerImpl(int total, String currentProfileCode, TestElementReadingHandler handler, DomainCacheService dcService, PerspectiveProvider perspectiveProvider) {
    this.dcService = dcService;
    this.handler = handler;
    this.total = total;
    profileCode = currentProfileCode;
    this.perspectiveProvider = perspectiveProvider;
    resolver = new TestElementResolver(perspectiveProvider);
  }

  @Override
  public void onRow(String[] row) {
    // The first row is taken as headers whatever its length. Later empty rows are skipped and not
    // counted.
    if (currentRow == 0) {
      initializeFirstRow(row);
    } else if (row.length > 0) {
      initializeOtherRows(row);
    }
  }

  private void initializeFirstRow(String[] row) {
    headers = new ArrayList<>(Arrays.asList(row));
    separatorCellIndex = TestUtils.getSeparatorIndex(headers);
    resultCellIndex = TestUtils.getResultsIndex(headers);
    currentRow++;
  }

  private void initializeOtherRows(String[] row) {
    TestCase testCase = createTestCase(row);
    addSingleTestToTestCase(row, testCase);
    currentRow++;
    if (handler != null) {
      handler.testCaseRead(testCase, currentRow, total);
    }
    if (currentRow % 1000 == 0) {
      log.info("Test cases read {}/{}", currentRow, total);
    }
  }

  private TestCase createTestCase(String[] row) {
    TestCase testCase = new TestCase();
    setProperTestCaseName(row, testCase);
    TestCaseScopeDefinition def = handler.getScopeDefinition(testCase.getName());
    if (def != null) {
      testCase.setDefinition(def);
    }
    return testCase;
  }

  private void setProperTestCaseName(String[] row, TestCase testCase) {
    String testName = row[TEST_NAME_ROW_POSITION];
    // A null or blank name cell falls back to the generated name. For example, when currentRow is
    // 3 the name is "Test case 3".
    testCase.setName(StringUtils.firstNonBlank(testName, createTestCaseName()));
  }

  private String createTestCaseName() {
    return String.format(DEFAULT_TEST_CASE_NAME, currentRow);
  }

  private void addSingleTestToTestCase(String[] row, TestCase testCase) {
    // Walks from the last header down to column 1, so column 0, which holds the name, is never a
    // test value. Cells beyond the row's end are skipped, as is the results column and everything
    // right of it when one exists. Values are therefore added right to left.
    for (int cellIndex = headers.size() - 1; cellIndex >= 1; cellIndex--) {
      if(cellIndex < row.length && (resultCellIndex == -1 || cellIndex < resultCellIndex)) {
        addProperTest(row[cellIndex], testCase, cellIndex);
      }
    }
  }

  private void addProperTest(String value, TestCase testCase, int cellIndex) {
    String headerName = headers.get(cellIndex);
    // The separator column itself is neither an input nor an output. A header becomes an input or
    // output only when the test case reports it as defined in that role.
    if (cellIndex < separatorCellIndex) {
      if(testCase.isInputDefined(headerName)) {
        testCase.addTestArgument(headerName, value, perspectiveProvider);
      }
    } else if (cellIndex > separatorCellIndex) {
      if(testCase.isOutputDefined(headerName)) {
        addTestElement(testCase, headerName, value);
      }
    }
  }

  private void addTestElement(TestCase testCase, String name, String value) {
    // An empty output cell adds no element.
    if (value == null) return;
    TestElementUid uid = resolveType(name);

    if (uid.type() == TestElementType.ATTRIBUTE) {
      reloadAttributeTestElement(testCase, value, uid);
    } else {
      testCase.addTestElement(uid.type(), uid.code(), value);
    }
  }

  private void reloadAttributeTestElement(TestCase testCase, String value, TestElementUid uid) {
    // When the attribute lookup returns null, the element falls back to being keyed by type and
    // code instead of by the attribute.
    DomainAttribute attribute = dcService.findAttributeOrThrow(uid.code(), profileCode);
    if (attribute == null) {
      testCase.addTestElement(uid.type(), uid.code(), value);
    } else {
      testCase.addTestElement(attribute, uid.code(), value);
    }
  }

  private TestElementUid resolveType(String fullName) {
    TestElementUid type = resolver.resolveType(fullName, profileCode);
    // A header that can't be resolved stops the read with an exception. The resolver caches each
    // header text, so most headers are looked up only once per handler.
    if (type == null) throw new OblevikIllegalStateException("failed to determine type for element: " + fullName);
    return type;
  }

}
