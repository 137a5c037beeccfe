/*
 * Runs against the full Spring Boot application under the "test" profile as the admin user, and
 * checks how parameter entries survive import. Parameters are created through ParameterManager,
 * rows are added with MpCrudService2, and they are read back through MpService.find. The shared
 * helper exportTruncateAndImport writes the parameter to an Excel file in the temporary folder,
 * empties the matrix, and imports that file again through SingleExcelFileParameterImporter.
 * Problems are collected in an ImportStatus. After an import, rows are read from the parameter
 * that is current for the code, not from the id used before the export.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.exports.processor.ExcelParameterToFileProcessor;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.entry.executor.CsvEntriesImportExecutor;
import pl.dormezo.mpp.imports.parameter.entry.executor.ParameterEntryExcelImportService;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest;

/**
 * One parameter's entries exported to Excel and imported back from that file are the same; CSV cells are
 * read as written; a file that cannot be read shows its error.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class ParameterExcelRoundTripTest {

    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private MpService mp;
    @Autowired
    private ParameterExcelImportFacade importFacade;
    @Autowired
    private ParameterExcelDataExtractor extractor;
    @TempDir
    Path dir;

    @Test
    void entriesExportedToExcelImportBack() throws Exception {
        ParameterDto p = new ParameterDto();
        p.setCode("xlst.par");
        p.setLabel("excel round trip");
        InputLevelDto in = new InputLevelDto();
        in.setCode("in");
        in.setLabel("in");
        in.setProperty("policy.code");
        in.setType("string");
        p.addInputLevel(in);
        OutputLevelDto out = new OutputLevelDto();
        out.setCode("out");
        out.setLabel("out");
        out.setType("integer");
        p.addOutputLevel(out);
        int pid = parameters.createParameter(p, "DEFAULT").getId();
        // The three input cells are a value holding a semicolon, a non-ASCII letter and an empty
        // string, so the round trip covers separator, encoding and blank handling. Each one is
        // paired with an integer output.
        crud.addRows(pid, List.of(new String[] {"a;b", "1"}, new String[] {"ż", "2"}, new String[] {"", "3"}));
        List<List<String>> before = rows(pid);
        // Confirming all three rows exist before the export keeps a row lost at insert from
        // passing as a round-trip success.
        assertThat(before).hasSize(3);

        exportTruncateAndImport(pid);
        // The comparison ignores row order, because nothing here fixes the order in which find
        // returns entries.
        assertThat(rows(parameters.getCurrentParameter("xlst.par", "DEFAULT").getId())).containsExactlyInAnyOrderElementsOf(before);
    }

    /** Exports the parameter to Excel, empties its matrix and imports the file back, with no errors. */
    private void exportTruncateAndImport(int pid) throws Exception {
        // Both nextFile overloads are implemented and do nothing, because only the written file
        // matters here.
        ProgressListener quiet = new ProgressListener() {
            public void nextFile(String filename) {
            }

            public void nextFile(String filename, int totalFiles) {
            }
        };
        // createReportAsFile takes the folder with a trailing separator and returns the names of
        // the files it wrote. Element 0 is the file for the single id, and it is resolved against
        // the same folder below.
        String file = new ExcelParameterToFileProcessor(List.of(pid), mp).createReportAsFile(dir + "/", quiet, "DEFAULT").get(0);
        // An empty MatrixFilter applies no condition, so every row is removed; the following
        // assertion proves that any rows present later came from the import.
        mp.truncateRows(pid, new MatrixFilter());
        assertThat(rows(pid)).isEmpty();

        ImportStatus status = new ImportStatus();
        try (InputStream stream = Files.newInputStream(dir.resolve(file))) {
            // ExcelImportProperties gets a no-op callback, the status that will collect errors,
            // and false.
            new SingleExcelFileParameterImporter(importFacade, extractor, new ExcelImportProperties((c, a) -> { }, status, false))
                    .importFile(stream, file, "DEFAULT");
        }
        // as(...) attaches this file's error text to the failure message, so a failing import
        // shows why it failed.
        assertThat(status.getErrorsCount()).as(status.getErrors(file)).isZero();
    }

    @Test
    void csvCellsHoldingTheDelimiterOrAQuoteImport(@Autowired ParameterImportFacade facade,
            @Autowired ParameterEntryExcelImportService entries) {
        ParameterDto p = WorkSessionLifecycleTest.parameter("csvt.par");
        // The first input level is bound to policy.code before the parameter is created.
        p.getInputLevels().get(0).setProperty("policy.code");
        p = parameters.createParameter(p, "DEFAULT");
        // The delimiter is "|". Line one holds a quoted cell that contains the delimiter, and line
        // two holds a bare double quote inside an unquoted cell. The expected cells are therefore
        // a|b and x"y.
        byte[] csv = "\"a|b\"|1\nx\"y|2\n".getBytes(StandardCharsets.UTF_8);
        // The CSV executor receives the file name, the delimiter, null, a no-op callback, the
        // entry service, the raw bytes and every dictionary the facade knows. It is wrapped in a
        // configuration together with the created parameter.
        facade.importParameter(new EntriesFetchExecutorImportConfiguration(new CsvEntriesImportExecutor(
                new CsvEntriesImportExecutor.CsvProperties("p.csv", "|", null), (c, a) -> { }, entries, csv,
                facade.findAllDictionaries()), p), "DEFAULT");
        assertThat(rows(parameters.getCurrentParameter("csvt.par", "DEFAULT").getId()))
                .containsExactlyInAnyOrder(List.of("a|b", "1"), List.of("x\"y", "2"));
    }

    @Test
    void unreadableFileShowsItsError() {
        ImportStatus status = new ImportStatus();
        // The stream holds plain text, so the importer cannot open it as a workbook. The error
        // must be recorded under the name "bad.xlsx".
        new SingleExcelFileParameterImporter(importFacade, extractor, new ExcelImportProperties((c, a) -> { }, status, false))
                .importFile(new ByteArrayInputStream("not a workbook".getBytes(StandardCharsets.UTF_8)), "bad.xlsx", "DEFAULT");
        assertThat(status.getErrors("bad.xlsx")).isNotEmpty();
    }

    @Test
    void numberInExponentFormImportsBack() throws Exception {
        // The parameter has one number output level, so each row has a single cell.
        int pid = parameters.createParameter(WorkSessionLifecycleTest.outputs("xlst.exp", "out:number"), "DEFAULT").getId();
        crud.addRows(pid, List.<String[]>of(new String[] {"1.5E-10"}));
        exportTruncateAndImport(pid);
        // Replacing a comma with a dot lets the exported value parse whether it comes back with a
        // decimal comma or a dot. Parsing to double compares the number itself, not its text, with
        // 1.5E-10.
        assertThat(mp.find(parameters.getCurrentParameter("xlst.exp", "DEFAULT").getId(), new MatrixFilter(), PageRequest.of(0, 10)))
                .extracting(e -> Double.valueOf(e.getCell(0).replace(',', '.'))).containsExactly(1.5E-10);
    }

    /**
     * Only the first page of ten entries and the first two cells of each are read, which is enough
     * for the three-row parameter above.
     */
    private List<List<String>> rows(int pid) {
        return mp.find(pid, new MatrixFilter(), PageRequest.of(0, 10)).stream()
                .map(e -> List.of(e.getCell(0), e.getCell(1))).toList();
    }
}
