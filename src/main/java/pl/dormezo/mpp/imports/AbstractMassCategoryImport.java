/*
 * Reads categories from the first sheet of an xlsx file, or of each xlsx entry in a zip, and saves
 * them one row at a time through the subclass's saveCategory. The inherited importer chooses the
 * single-file or zip path and calls importData or importDataFromZipEntry. Both open a stream and
 * pass it to importCategories. Each row records a done or failed status in the shared
 * importStatus, whose interruption flag is checked before every row.
 */
package pl.dormezo.mpp.imports;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;

/**
 * Base of importers of categories from xlsx files: name, description and access control in the
 * first three columns of the first sheet, below a header row.
 */
public abstract class AbstractMassCategoryImport extends AbstractMassImporter {
    /**
     * Only name, description and access control are read; any further columns are ignored.
     */
    private static final int COLUMNS = 3;

    public AbstractMassCategoryImport(String uploadedFilename, ImportResultHandler handler) {
        // GLOBAL means the upload, or every zip entry, is validated before any row is imported.
        super(uploadedFilename, handler, ValidationLevel.GLOBAL);
    }

    protected abstract void updateStatus(String name, int count);

    protected abstract ImportResult saveCategory(TagDto category);

    protected abstract boolean incorrectFileFormat(InputStream stream, String filename);

    @Override
    protected void updateImportStatus(String updateStatus, int total) {
        updateStatus(updateStatus, total);
    }

    @Override
    protected boolean isIncorrectFileFormat(InputStream stream, String filename) {
        return incorrectFileFormat(stream, filename);
    }

    @Override
    protected void importData(String fileName) throws IOException {
        try (InputStream stream = new FileInputStream(fileName)) {
            importCategories(stream, fileName);
        }
    }

    @Override
    protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) throws IOException {
        // The check is case-sensitive, so an entry such as "a.XLSX" is skipped with no status
        // recorded.
        if (fileName.endsWith(CORRECT_SUFIX)) {
            try (InputStream stream = zipFile.getInputStream(entry)) {
                importCategories(stream, fileName);
            }
        }
    }

    private void importCategories(InputStream stream, String filename) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(stream)) {
            DataFormatter formatter = new DataFormatter();
            Iterator<Row> rows = workbook.getSheetAt(0).iterator();
            // The first row is the header and is skipped; an empty sheet imports nothing.
            if (rows.hasNext()) {
                rows.next();
            }
            // Interruption is checked before each row, so a row that has started is always saved
            // and recorded.
            while (rows.hasNext() && !importStatus.isInterrupted()) {
                String[] values = ExcelUtils.extractAndFormatCellValues(COLUMNS, rows.next(), formatter);
                TagDto category = new TagDto();
                category.setName(values[0]);
                // A blank or whitespace-only description is stored as null.
                category.setDescription(StringUtils.isBlank(values[1]) ? null : values[1]);
                // Only "true" in any letter case gives true; "yes", "1" or an empty cell give
                // false.
                category.setAccessControl(Boolean.parseBoolean(values[2]));
                ImportResult result = saveCategory(category);
                // Any result other than ERROR counts as done; the status names only the file, e.g.
                // "dir/cats.xlsx" becomes "cats.xlsx".
                importStatus.addFileStatus(GeneralImportStatus.ERROR == result.getImportStatus()
                        ? ImportStatus.FileImportStatus.createFailedImport(FilenameUtils.getName(filename), category.getName(), result.getMessage())
                        : ImportStatus.FileImportStatus.createDoneImport(FilenameUtils.getName(filename), category.getName()));
            }
        }
    }
}
