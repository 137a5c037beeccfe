/*
 * Builds a one-sheet workbook in a temporary folder, with a "Name" header cell and the single
 * value "T1" below it. A mocked facade answers every category request with an ERROR result
 * carrying "db down". The test runs once with the tag importer and once with the category
 * importer, both given the same file and facade. It then checks that the importer's status reports
 * a problem and that its only file entry holds the facade's message as its fault info.
 */
package pl.dormezo.mpp.imports.category;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import pl.dormezo.mpp.imports.AbstractMassCategoryImport;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportStatus;

/**
 * A category the service fails to save is reported as failed, not as imported.
 */
class MassCategoryImportTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void failedSaveIsReportedAsError(boolean tags) throws Exception {
        Path file = dir.resolve("tags.xlsx");
        // Both resources are closed when the block ends, so the workbook is fully written to disk
        // before an importer opens the path.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = workbook.createSheet("Tags");
            sheet.createRow(0).createCell(0).setCellValue("Name");
            sheet.createRow(1).createCell(0).setCellValue("T1");
            workbook.write(out);
        }
        CategoryImportFacade facade = mock(CategoryImportFacade.class);
        // any() and anyBoolean() match every call, so the boolean the importer passes has no
        // effect on the ERROR result it receives.
        when(facade.importCategory(any(), anyBoolean()))
                .thenReturn(TagImportResult.builder().importStatus(GeneralImportStatus.ERROR).categoryCode("T1").message("db down").build());
        // The third argument is a no-op callback, so the test observes only the importer's own
        // status.
        AbstractMassCategoryImport importer = tags ? new MassTagImporter(file.toString(), facade, s -> { })
                : new MassCategoryImporter(file.toString(), facade, s -> { });

        importer.processUploadedFile();

        ImportStatus status = importer.getImportStatus();
        assertThat(status.isSomethingWrong()).isTrue();
        // singleElement fails unless exactly one file status exists, so this also rules out a
        // second entry for the same file.
        assertThat(status.getFilesStatus()).singleElement()
                .satisfies(s -> assertThat(s.getFaultInfo()).isEqualTo("db down"));
    }
}
