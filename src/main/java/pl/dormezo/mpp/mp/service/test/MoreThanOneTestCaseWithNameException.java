/*
 * Signals that a test case name matched more than one case; the message contains the name.
 */
package pl.dormezo.mpp.mp.service.test;

import pl.dormezo.mpp.mp.api.exception.HyperonException;

public class MoreThanOneTestCaseWithNameException extends HyperonException {

    public MoreThanOneTestCaseWithNameException(String name) {
        super(String.format("More than one test case with name: %s found!", name));
    }
}
