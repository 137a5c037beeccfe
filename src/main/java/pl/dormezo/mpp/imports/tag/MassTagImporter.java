/*
 * Imports tags from an Excel workbook by supplying AbstractMassTagImport's hooks. The format check
 * opens the upload and reads the first sheet's name and header cell before closing it. Each TagDto
 * the base class reads is handed to TagImportFacade with overriding switched on, and the facade's
 * result is returned as is. Progress updates are forwarded only when a ProgressListener has been
 * set.
 */
package pl.dormezo.mpp.imports.tag;

import static pl.dormezo.mpp.utils.Messages.message;
import static pl.dormezo.mpp.utils.Messages.multiMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pl.dormezo.mpp.imports.AbstractMassTagImport;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus.Phase;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;

/**
 * Imports tags from Excel to app.
 */
public class MassTagImporter extends AbstractMassTagImport implements MassImporter {

    /**
     * Performs the actual create-or-update of each tag; it is injected through the constructor and
     * never replaced.
     */
    private final TagImportFacade importFacade;

    /**
     * Stays null until setProgressListener is called, so every progress hook guards against null.
     */
    private ProgressListener progressListener;

    public MassTagImporter(final String uploadedFilename, final TagImportFacade importFacade,
                           ImportResultHandler importResultHandler) {
        super(uploadedFilename, importResultHandler);
        this.importFacade = importFacade;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isDetailProgressActive() {
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {

    }

    @Override
    public boolean showFinishResults() {
        return true;
    }

    @Override
    public String getObjectHeader() {
        return "table.column.tag";
    }

    @Override
    protected void updateImportStatus(String fileName, int totalCount) {
        if (progressListener != null) {
            // The path is stripped, so a name such as "dir/tags.xlsx" is reported as "tags.xlsx".
            progressListener.nextFile(FilenameUtils.getName(fileName), totalCount);
        }
    }

    @Override
    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        if (progressListener != null) {
            progressListener.nextFile(message("import.validationStatus", FilenameUtils.getName(filename),
                    activeFile, howManyEntries));
        }
    }

    @Override
    protected TagImportResult saveTag(final TagDto category) {
        // Passing true means an existing tag with the same name is modified rather than skipped.
        return importFacade.importTag(category, true);
    }

    @Override
    protected boolean isIncorrectFileFormat(final InputStream fileInputStream, final String filename) {
        XSSFWorkbook workbook;
        try {
            workbook = new XSSFWorkbook(fileInputStream);

            final DataFormatter formatter = new DataFormatter();

            final XSSFSheet sheet = workbook.getSheetAt(0);
            final Iterator<Row> rows = sheet.iterator();
            final Row firstRow = rows.hasNext() ? rows.next() : null;
            // The workbook is closed after only the first row has been fetched, and the later
            // check uses just that row and the sheet name.
            workbook.close();

            // An empty first sheet gives no first row and is rejected the same way as a wrong
            // sheet name or header.
            if (firstRow == null || invalidFormat(formatter, sheet, firstRow)) {
                importStatus.addFileStatus(
                        new FileImportStatus(FilenameUtils.getName(filename), message("import.incorrectFileFormat"),
                                false, Phase.VALIDATION, FileImportStatus.Status.ERROR));
                return true;
            }
        } catch (final IOException e) {
            // A read failure is logged and reported as a file error rather than a format error,
            // and the file is rejected.
            log.error("", e);
            importStatus.addFileStatus(new FileImportStatus(FilenameUtils.getName(filename), message("import.fileError"),
                    false, Phase.VALIDATION, FileImportStatus.Status.ERROR));
            return true;
        }
        return false;
    }

    private boolean invalidFormat(final DataFormatter formatter, final XSSFSheet sheet, final Row firstRow) {
        // The result is true unless the first sheet's name is in the multiMessage value for the
        // tags data sheet key and the formatted text of cell A1 is in the value for the name
        // column key.
        return !((multiMessage("parametrization.tags.excel.dataSheet").contains(sheet.getSheetName()))
                && (multiMessage("parametrization.tags.excel.dataSheet.columns.name")
                .contains(formatter.formatCellValue(firstRow.getCell(0)))));
    }
}
