package pl.dormezo.mpp.mp.test.packaging.reader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.test.TestElementImportService;

/**
 * Single test case file reader.
 *
 */
@Component
public class SingleTestCaseReader extends AbstractReader {

    /**
     * Excel sheet result name for single test case output
     */
    private static final String SINGLE_TEST_CASE_RESULT_SHEET_NAME = "TEST CASE";

    /**
     * Initialize single test case xlsx reader.
     *
     * @param importService service for reading entities from xls
     */
    @Autowired
    public SingleTestCaseReader(TestElementImportService importService) {
        super(importService);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getResultSheetName() {
        // The data sheet is found by this exact name, including the space, so single test case
        // files must contain a "TEST CASE" sheet.
        return SINGLE_TEST_CASE_RESULT_SHEET_NAME;
    }

}
