package pl.dormezo.mpp.mp.test.packaging.writer;

import org.springframework.stereotype.Component;

/**
 * Single test case file writer; its results sheet is the one {@code SingleTestCaseReader} reads.
 */
@Component
public class SingleTestCaseWriter extends AbstractWriter {

    @Override
    String getSheetName() {
        return "TEST CASE";
    }
}
