/*
 * Callback for the import: it receives each test case with progress, the final success count or
 * the failure, and the config values. The scope methods default to doing nothing and returning
 * null, so implementations that don't override them get test cases without definitions.
 */
package pl.dormezo.mpp.mp.service.test;

import pl.dormezo.mpp.mp.test.TestCase;

public interface TestElementReadingHandler {

  void testCaseRead(TestCase testCase, int currentRow, int total);

  void readingSucceed(int count);

  void readingFailed(Throwable t, int currentRow);

  void setVerificationType(VerificationType verificationType);

  void setTolerance(String tolerance);

  default void setScopeDefinition(String testCaseName, TestCaseScopeDefinition definition){}

  default TestCaseScopeDefinition getScopeDefinition(String testCaseName) {
      return null;
  }
}
