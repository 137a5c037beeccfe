/*
 * Unchecked exception whose localized message, keyed testcase.export.separator.error, takes
 * ColumnDelimiter.VERTICAL_BAR as its argument.
 */
package pl.dormezo.mpp.mp.service.test;

import pl.dormezo.mpp.utils.Messages;

public class TestCaseColumnSeparatorException extends RuntimeException {
    public TestCaseColumnSeparatorException() {
        super(Messages.message("testcase.export.separator.error", ColumnDelimiter.VERTICAL_BAR));
    }
}
