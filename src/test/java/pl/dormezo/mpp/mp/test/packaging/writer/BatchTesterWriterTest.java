/*
 * Creates parameters through the application's own services and runs test cases against them. The
 * outcome is checked in two ways: through the spreadsheet that BatchTesterWriter builds from a
 * run, and through the error count, failure count and evaluation time that the runner reports.
 * Each test creates its parameter and rows before it builds the TestCase that names them, and each
 * test uses its own parameter code.
 */
package pl.dormezo.mpp.mp.test.packaging.writer;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.test.TestElementReaderWriterConfig;
import pl.dormezo.mpp.mp.service.test.SimulationTolerance;
import pl.dormezo.mpp.mp.service.test.TestRunningService;
import pl.dormezo.mpp.mp.service.test.VerificationType;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestElement;

/**
 * A batch run's export shows, for a failed case, how far the parameter's value is from the expected one.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class BatchTesterWriterTest {

    /**
     * Injected from the running Spring context: parameters creates definitions, crud adds rows to
     * them, runner evaluates test cases and writer exports the results.
     */
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private TestRunningService runner;
    @Autowired
    private BatchTesterWriter writer;

    @Test
    void failedCaseExportsItsDifference() throws Exception {
        // One input level is bound to the sandbox property "product" and one numeric output level
        // follows it, so each row is a product followed by a rate.
        ParameterDto p = new ParameterDto();
        p.setCode("batch.diff.par");
        p.setLabel("batch diff");
        InputLevelDto in = new InputLevelDto();
        in.setCode("product");
        in.setLabel("product");
        in.setProperty("product");
        in.setType("string");
        p.addInputLevel(in);
        OutputLevelDto out = new OutputLevelDto();
        out.setCode("rate");
        out.setLabel("rate");
        out.setType("number");
        p.addOutputLevel(out);
        // The only row maps HOME to rate 1, while the case below expects 3, so the case is built
        // to fail.
        crud.addRows(parameters.createParameter(p, "DEFAULT").getId(), List.<String[]>of(new String[] {"HOME", "1"}));
        TestCase tc = new TestCase();
        tc.setName("home");
        // The input level reads this sandbox argument, so the case selects the HOME row.
        tc.addSandboxArgument("product", "HOME");
        tc.setTestElements(List.of(new TestElement("parameter", "batch.diff.par", "3")));
        TestCaseWithResult run = new TestCaseWithResult(tc);
        // Null stands where the next test passes a SimulationTolerance.
        run.setTestResult(runner.runTestCase(tc, true, null, "DEFAULT"));

        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        // ABSOLUTE verification makes the difference the plain distance between the expected and
        // the actual value.
        writer.write(xlsx, List.of(run), new TestElementReaderWriterConfig(VerificationType.ABSOLUTE));
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(xlsx.toByteArray()))) {
            Row header = book.getSheet("CASES").getRow(0);
            Row row = book.getSheet("CASES").getRow(1);
            // getLastCellNum is one past the index of the last cell, so lastCellNum - 1 is the
            // final column, the Diff header, and lastCellNum - 2 is the column before it.
            assertThat(header.getCell(header.getLastCellNum() - 1).getStringCellValue()).isEqualTo("Diff:par@batch.diff.par");
            // Row 1 is the single case; the column before the difference holds the actual value,
            // 1.
            assertThat(row.getCell(header.getLastCellNum() - 2).getStringCellValue()).isEqualTo("1");
            // Expected 3 minus actual 1 gives 2, written as text with six decimal places.
            assertThat(row.getCell(header.getLastCellNum() - 1).getStringCellValue()).isEqualTo("2.000000");
        }
    }

    @Test
    void percentToleranceAgainstZeroExpectedIsAFailure() {
        // The parameter has only an output level, so the row holds just the rate, 1.
        crud.addRows(parameters.createParameter(WorkSessionLifecycleTest.outputs("batch.zero.par", "rate:number"), "DEFAULT").getId(), List.<String[]>of(new String[] {"1"}));
        TestCase tc = new TestCase();
        tc.setName("zero");
        tc.setTestElements(List.of(new TestElement("parameter", "batch.zero.par", "0")));
        // Ten percent of an expected 0 allows no deviation, so actual 1 must be counted as exactly
        // one failure, and the zero expected value must not raise an error.
        TestCaseResult result = runner.runTestCase(tc, true, new SimulationTolerance(BigDecimal.TEN, VerificationType.PERCENT), "DEFAULT");
        assertThat(result.getErrorsCount()).isZero();
        assertThat(result.getFailuresCount()).isEqualTo(1);
    }

    @Test
    void missingFunctionHasNoEpochEvaluationTime() {
        TestCase tc = new TestCase();
        tc.setName("no function");
        // No function with this code is created, so its evaluation cannot succeed.
        tc.setTestElements(List.of(new TestElement("function", "batch.no.such.fun", "1")));
        // A time counted from an unset start of zero would equal the current clock reading since
        // the epoch, far above the 60 000 bound, so the bound catches that case even when
        // evaluation fails.
        assertThat(runner.runTestCase(tc, true, null, "DEFAULT").getEvaluationTime()).isLessThan(60_000L);
    }
}
