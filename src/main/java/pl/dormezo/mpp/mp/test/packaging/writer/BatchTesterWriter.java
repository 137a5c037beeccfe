package pl.dormezo.mpp.mp.test.packaging.writer;

import org.springframework.stereotype.Component;

/**
 * File writer for batch tester; its results sheet is the one {@code BatchTesterReader} reads.
 */
@Component
public class BatchTesterWriter extends AbstractWriter {

    @Override
    String getSheetName() {
        return "CASES";
    }
}
