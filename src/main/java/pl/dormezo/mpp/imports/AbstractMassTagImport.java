/*
 * Reads tags from the first sheet of an .xlsx workbook, given either as a plain file or as a zip
 * entry, and turns each data row into a TagDto. Both entry points open a stream and pass it to
 * importTag, which skips the header row, maps the code, description and access-control columns,
 * and hands each tag to the subclass's saveTag. The outcome of every save goes into the shared
 * importStatus. Its interrupted flag is checked after each row, so a long import can stop early.
 */
package pl.dormezo.mpp.imports;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pl.dormezo.mpp.imports.tag.TagImportResult;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

/**
 * Base class for importers of tags from excel files.
 */
public abstract class AbstractMassTagImport extends AbstractMassImporter {
    /**
     * Zero-based column positions in the sheet; the number of constants also sets how many cells
     * are read from each row.
     */
    private enum ExcelColumn {
        CODE(0), DESCRIPTION(1), ACCESS_CONTROL(2);

        public final int columnNumber;

        ExcelColumn(int columnNumber) {
            this.columnNumber = columnNumber;
        }
    }

    public AbstractMassTagImport(String uploadedFilename, ImportResultHandler handler) {
        super(uploadedFilename, handler, ValidationLevel.GLOBAL);
    }

    /**
     * Persists one tag; the status and message in the returned result decide which file status is
     * recorded for that row.
     */
    protected abstract TagImportResult saveTag(TagDto dictionary);

    @Override
    protected void importData(String fileName) throws IOException {
        try (final FileInputStream stream = new FileInputStream(fileName)) {
            importTag(stream, fileName);
        } catch (FileNotFoundException e) {
            // A missing file is only logged, so the import goes on with no status recorded for
            // that file.
            log.warn("could not find file:{}", fileName, e);
        }
    }

    @Override
    protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) throws IOException {
        // Entries with any other suffix are skipped without adding a status.
        if (fileName.endsWith(".xlsx")) {
            try (InputStream stream = zipFile.getInputStream(entry)) {
                importTag(stream, fileName);
            }
        }
    }

    private void importTag(InputStream stream, String filename) throws IOException {
        try (final XSSFWorkbook workbook = new XSSFWorkbook(stream)) {
            final DataFormatter formatter = new DataFormatter();
            // Only the first sheet is read, and it must hold at least one row, the header, which
            // is consumed before the loop.
            final XSSFSheet sheet = workbook.getSheetAt(0);
            final Iterator<Row> rowIterator = sheet.iterator();
            // skip the header row
            rowIterator.next();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                String[] values = ExcelUtils.extractAndFormatCellValues(ExcelColumn.values().length, row, formatter);
                TagDto category = getCategoryDto(values);
                saveTagAndAddImportFileStatus(filename, category);
                // Checked only after the current row has been saved and recorded, so stopping
                // never leaves a read row unreported.
                if (importStatus.isInterrupted()) {
                    return;
                }
            }
        }
    }

    private TagDto getCategoryDto(String[] values) {
        final TagDto category = new TagDto();
        category.setName(values[ExcelColumn.CODE.columnNumber]);
        category.setDescription(getDescription(values));
        // parseBoolean yields true only for "true" in any letter case; "yes", "1" or an empty cell
        // all give false.
        category.setAccessControl(Boolean.parseBoolean(values[ExcelColumn.ACCESS_CONTROL.columnNumber]));
        return category;
    }

    private String getDescription(String[] values) {
        // Blank descriptions, including whitespace-only ones, become null rather than an empty
        // string.
        return StringUtils.isBlank(values[ExcelColumn.DESCRIPTION.columnNumber]) ? null : values[ExcelColumn.DESCRIPTION.columnNumber];
    }

    /**
     * All information about process of import are to handling in {@link AbstractMassImporter#importStatus}.
     */
    private void saveTagAndAddImportFileStatus(String filename, TagDto category) {
        final TagImportResult tagImportResult = saveTag(category);
        GeneralImportStatus importStatus = tagImportResult.getImportStatus();
        // The local importStatus shadows the field, hence this.importStatus below. SKIP and ERROR
        // keep the save message, while PUBLISHED, OK and WARNING fall to default and are recorded
        // as done without one. Filenames are cut to their last path element, so "in/tags.xlsx" is
        // stored as "tags.xlsx".
        switch (importStatus) {
            case SKIP:
                this.importStatus.addFileStatus(ImportStatus.FileImportStatus.createSkipped(FilenameUtils.getName(filename), category.getName(), tagImportResult.getMessage()));
                break;
            case ERROR:
                this.importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(FilenameUtils.getName(filename), category.getName(), tagImportResult.getMessage()));
                break;
            default:
                this.importStatus.addFileStatus(ImportStatus.FileImportStatus.createDoneImport(FilenameUtils.getName(filename), category.getName()));
                break;
        }
    }
}
