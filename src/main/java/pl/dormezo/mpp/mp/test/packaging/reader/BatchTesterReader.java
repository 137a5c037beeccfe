package pl.dormezo.mpp.mp.test.packaging.reader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.test.TestElementImportService;

/**
 * File reader for batch tester.
 */
@Component
public class BatchTesterReader extends AbstractReader {
    /**
     * Excel sheet result name for batch tester output
     */
    private static final String BATCH_TESTER_RESULT_SHEET_NAME = "CASES";

    /**
     * Initialize BatchTester xlsx reader.
     *
     * @param importService service for reading entities from xls
     */
    @Autowired
    public BatchTesterReader(TestElementImportService importService) {
        super(importService);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getResultSheetName() {
        // The data sheet is found by this name, so batch files must name their case sheet "CASES";
        // its rows give the reported total.
        return BATCH_TESTER_RESULT_SHEET_NAME;
    }
}
