/*
 * Collects the results of one test case's elements in the order they were added, with running
 * counts of errors, failures and successes and a summed evaluation time. Both public add methods
 * go through one internal add that stores the result and counts it. Removal subtracts the removed
 * result through the same count routine.
 */
package pl.dormezo.mpp.mp.test;

import io.oblevik.runtime.engine.util.Printer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test suite specific execution results container.
 *
 */
public class TestCaseResult {

  private Map<TestElement, TestElementResult> results;
  private int failuresCount;
  private int errorsCount;
  private int successesCount;
  private long evaluationTime;

  public TestCaseResult() {
    // A LinkedHashMap keeps insertion order for getTestElements and the result collection;
    // elements that are equal by type and name share one entry.
    results = new LinkedHashMap<>();
  }

  public void addTestElementResult(TestElement element, TestElementResult testElementResult) {
    addTestElementResultInternally(element, testElementResult);
  }

  public void addTestError(final TestElement element, final Throwable resultException, long et) {
    TestElementResult result = new TestElementResult(TestResultType.ERROR, et);
    result.setResultException(resultException);
    addTestElementResultInternally(element, result);

  }

  private void addTestElementResultInternally(TestElement element, TestElementResult tr) {
    results.put(element, tr);
    count(tr, 1);
  }

  /**
   * Adds sign (1 or -1) to the result's counter and sign times its time to evaluationTime.
   */
  private void count(TestElementResult tr, int sign) {
    // Example: removing an ERROR result with time 5 passes sign -1, so errorsCount drops by one
    // and evaluationTime drops by 5.
    evaluationTime += sign * tr.getEvaluationTime();
    switch (tr.getResultType()) {
      case ERROR:
        errorsCount += sign;
        break;
      case FAILURE:
        failuresCount += sign;
        break;
      // Any result type other than ERROR or FAILURE is counted as a success.
      default:
        successesCount += sign;
        break;
    }
  }

  public boolean isSuccessful() {
    // Also true when no results have been added.
    return failuresCount == 0 && errorsCount == 0;
  }

  public int getTotalCount() {
    // Counts map entries, not the sum of the three counters.
    return results.size();
  }

  public TestElementResult getTestElementResult(TestElement element) {
    return results.get(element);
  }

  public Collection<TestElementResult> getTestElementResultCollection() {
    return results.values();
  }

  public Collection<TestElement> getTestElements() {
    return results.keySet();
  }

  public int getTestElementsSize() {
    return results.keySet().size();
  }

  public void removeTestElementResult(TestElement element) {
    TestElementResult removed = results.remove(element);
    // Removing an element with no result leaves every counter unchanged.
    if (removed != null) {
      count(removed, -1);
    }
  }

  @Override
  public String toString() {
    return "TestCaseResult[ #success=" + successesCount + " #failure=" + failuresCount + " #error=" + errorsCount +
        " time=" + evaluationTime + Printer.print(results.entrySet(), "TestElements results") + "]";
  }

  public int getFailuresCount() {
    return failuresCount;
  }

  public int getErrorsCount() {
    return errorsCount;
  }

  public int getSuccessesCount() {
    return successesCount;
  }

  public long getEvaluationTime() {
    return evaluationTime;
  }
}
