/*
 * Callback that receives each read test case with its row number and total, the CONFIG values, and
 * a final success or failure count.
 */
package pl.dormezo.mpp.mp.service.test;

import pl.dormezo.mpp.mp.test.TestCase;

public interface TestCaseReadingHandler extends TestElementReadingHandler {

    void testCaseRead(TestCase testCase, int rowNumber, int total);

    void readingSucceed(int readCount);

    void readingFailed(Throwable e, int readCount);

    void setVerificationType(VerificationType verificationType);

    void setTolerance(String tolerance);

}
