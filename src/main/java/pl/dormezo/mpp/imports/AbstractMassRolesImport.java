/*
 * Imports roles, rights and the links between them from an xlsx workbook, read either from a file
 * path or from a zip entry. The workbook needs at least three sheets: roles on the first, rights
 * on the second and role-right pairs on the third. Each sheet has a header row, then a code in
 * column 0 and a description or right code in column 1. Sheets are processed in that order, each
 * row going to an abstract save method with its zero-based data row index. Progress is reported
 * per sheet against a total of five steps, and validation runs at GLOBAL level.
 */
package pl.dormezo.mpp.imports;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;

public abstract class AbstractMassRolesImport extends AbstractMassImporter {
    /**
     * Progress total for the import steps.
     */
    private static final int HOW_MANY_STEPS = 5;

    /**
     * Set to the entry or file name before parsing starts, so subclasses can read it while rows
     * are saved.
     */
    protected String fileName;

    public AbstractMassRolesImport(String uploadedFilename, ImportResultHandler handler) {
        super(uploadedFilename, handler,ValidationLevel.GLOBAL);
    }

    /**
     * Zapisuje rolę odczytaną z wiersza arkusza ról.
     *
     * @param code kod roli
     * @param description opis roli
     * @param rowIndex indeks wiersza
     */
    protected abstract void saveRole(String code, String description, int rowIndex);

    /**
     * Zapisuje prawo odczytane z wiersza arkusza praw.
     *
     * @param right prawo
     * @param rowIndex indeks wiersza
     */
    protected abstract void saveRight(final SystemRightDto right, int rowIndex);

    /**
     * Zapisuje powiązanie roli z prawem odczytane z wiersza arkusza.
     *
     * @param roleCode kod roli
     * @param rightCode kod prawa
     * @param rowIndex indeks wiersza
     */
    protected abstract void saveRoleRight(String roleCode, String rightCode, int rowIndex);

    @Override
    protected void importDataFromZipEntry(final ZipFile zipFile, ZipEntry entry, String fileName) throws IOException {
        this.fileName = fileName;
        try(InputStream stream = zipFile.getInputStream(entry)) {
            importData(stream);
        }
    }

    @Override
    protected void importData(String fileName) throws IOException {
        this.fileName = fileName;
        // FileNotFoundException is caught here and only logged, so a missing file never reaches
        // processUploadedFile as an IOException.
        try (FileInputStream stream = new FileInputStream(fileName)) {
            importData(stream);
        } catch (FileNotFoundException e) {
            log.warn("could not find file:{}", fileName, e);
        }
    }

    private void importData(InputStream stream) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(stream)) {
            // One formatter serves all sheets. Cells are read as displayed text, so a numeric code
            // 12 arrives as "12", and a missing cell gives an empty string.
            DataFormatter formatter = new DataFormatter();

            // Roles and rights are saved before the role-right links that refer to them.
            importRoles(workbook, formatter);
            importRights(workbook, formatter);
            importRolesRights(workbook, formatter);

            updateImportStatus("", HOW_MANY_STEPS);
        }
    }

    private void importRolesRights(XSSFWorkbook workbook, DataFormatter formatter) {
        XSSFSheet sheet = workbook.getSheetAt(2);
        // The iterator skips rows absent from the sheet and its first row is taken as the header,
        // so each sheet must hold at least one row.
        Iterator<Row> rowIterator = sheet.iterator();
        // skip header
        rowIterator.next();

        updateImportStatus("roles-rights", HOW_MANY_STEPS);
        // Counts data rows from 0, so the first row under the header gets index 0.
        int rowInx = 0;

        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();

            saveRoleRight(formatter.formatCellValue(row.getCell(0)),
                    formatter.formatCellValue(row.getCell(1)), rowInx++);
            if (importStatus.isInterrupted()) {
                return;
            }
        }
    }

    private void importRights(XSSFWorkbook workbook, DataFormatter formatter) {
        XSSFSheet sheet = workbook.getSheetAt(1);
        Iterator<Row> rowIterator = sheet.iterator();
        // skip header
        rowIterator.next();

        updateImportStatus("rights", HOW_MANY_STEPS);
        int rowInx = 0;

        while (rowIterator.hasNext()) {
            // A new DTO is made for each row, so saveRight may keep the reference.
            SystemRightDto right = new SystemRightDto();
            Row row = rowIterator.next();
            right.setCode(formatter.formatCellValue(row.getCell(0)));
            right.setDescription(formatter.formatCellValue(row.getCell(1)));

            saveRight(right, rowInx++);
            if (importStatus.isInterrupted()) {
                return;
            }
        }
    }

    private void importRoles(XSSFWorkbook workbook, DataFormatter formatter) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        Iterator<Row> rowIterator = sheet.iterator();
        // skip header
        rowIterator.next();

        updateImportStatus("roles", HOW_MANY_STEPS);
        int rowInx = 0;

        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            String code = formatter.formatCellValue(row.getCell(0));
            String desc = formatter.formatCellValue(row.getCell(1));

            saveRole(code, desc, rowInx++);
            // Returning ends only this loop; importData still goes on to the rights and role-right
            // sheets.
            if (importStatus.isInterrupted()) {
                return;
            }
        }
    }
}
