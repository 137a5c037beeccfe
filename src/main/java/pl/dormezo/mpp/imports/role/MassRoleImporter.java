/*
 * Imports roles, rights and role-right links from an Excel workbook by supplying the row-saving,
 * format-check and progress hooks of AbstractMassRolesImport. Each save hook first checks its
 * codes, then passes valid data to SystemRoleManagementService or SystemRightService. It records a
 * done or failed entry in the inherited importStatus. The format check opens the upload, reads
 * only the first sheet's name and its first row, then closes the workbook before deciding.
 * Progress messages go to an optional ProgressListener, and every progress hook does nothing until
 * setProgressListener has supplied one.
 */
package pl.dormezo.mpp.imports.role;

import static pl.dormezo.mpp.utils.Messages.message;
import static pl.dormezo.mpp.utils.Messages.multiMessage;

import io.oblevik.runtime.exception.ImportException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.imports.AbstractMassRolesImport;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus.Phase;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportOnBusinessException;

/**
 * Imports roles from Excel to app.
 */
public class MassRoleImporter extends AbstractMassRolesImport implements MassImporter {

    /**
     * Role codes longer than this many characters are rejected before reaching roleService; a
     * 101-character code fails, while a 100-character one passes.
     */
    private static final int MAX_ROLE_CODE_LENGTH = 100;

    private SystemRoleManagementService roleService;
    private SystemRightService rightService;
    /**
     * Stays null until setProgressListener is called, so both progress hooks check for null before
     * using it.
     */
    private ProgressListener progressListener;

    public MassRoleImporter(String uploadedFilename,
                            SystemRoleManagementService roleService, SystemRightService rightService,
                            ImportResultHandler importResultHandler) {

        super(uploadedFilename, importResultHandler);
        this.roleService = roleService;
        this.rightService = rightService;
    }

    @Override
    protected void saveRole(String code, String description, int row) {

        // A null, empty or whitespace-only code is recorded as a failure with an empty object name
        // and then thrown, whereas saveRight and saveRoleRight only record and return on a blank
        // code.
        if (StringUtils.isBlank(code)) {
            importStatus.addFileStatus(
                    FileImportStatus.createFailedImport(message("settings.roles.export.rolesSheet"), "",
                            message("settings.roles.import.roleCodeEmpty", row)));

            throw new PackImportOnBusinessException(message("settings.roles.import.roleCodeEmpty", row));
        }

        if (code.length() > MAX_ROLE_CODE_LENGTH) {
            importStatus.addFileStatus(
                    FileImportStatus.createFailedImport(message("settings.roles.export.rolesSheet"), code,
                            message("settings.roles.import.roleCodeTooLong", MAX_ROLE_CODE_LENGTH)));

            throw new PackImportOnBusinessException(message("settings.roles.import.roleCodeTooLong", row));
        }

        // Only the code and description are set on the new role, and the row number is used only
        // in failure messages.
        final SystemRole role = new SystemRole();
        role.setCode(code);
        role.setDescription(description);
        // No exception is caught here, so a failing importRole propagates and no done entry is
        // recorded for this role.
        roleService.importRole(role);

        importStatus
                .addFileStatus(FileImportStatus.createDoneImport(message("settings.roles.export.rolesSheet"), role.getCode()));
    }

    @Override
    protected void saveRight(SystemRightDto right, int row) {
        // A blank right code is recorded as failed and the row is skipped without throwing; a
        // valid right is passed to importRight unchanged.
        if (StringUtils.isBlank(right.getCode())) {
            importStatus.addFileStatus(
                    FileImportStatus.createFailedImport(message("settings.roles.export.rightSheet"), "",
                            message("settings.roles.import.rightCodeEmpty", row)));
            return;
        }

        rightService.importRight(right);
        importStatus
                .addFileStatus(FileImportStatus.createDoneImport(message("settings.roles.export.rightSheet"), right.getCode()));
    }

    @Override
    protected void saveRoleRight(String roleCode, String rightCode, int row) {

        // The role code is checked before the right code, so a row with both blank records only
        // the role-code failure.
        if (StringUtils.isBlank(roleCode)) {
            importStatus.addFileStatus(
                    FileImportStatus.createFailedImport(message("settings.roles.export.rolesRightSheet"), "",
                            message("settings.roles.import.roleCodeEmpty", row)));
            return;
        }

        if (StringUtils.isBlank(rightCode)) {
            importStatus.addFileStatus(
                    FileImportStatus.createFailedImport(message("settings.roles.export.rolesRightSheet"), "",
                            message("settings.roles.import.rightCodeEmpty", row)));
            return;
        }

        // An ImportException from the service becomes a failed entry named after both codes, such
        // as "ADMIN-READ", carrying the exception message; other exception types are not caught
        // here.
        try {
            roleService.importRoleRight(roleCode, rightCode);
            importStatus.addFileStatus(FileImportStatus.createDoneImport(message("settings.roles.export.rolesRightSheet"),
                    roleCode + "-" + rightCode));
        }
        catch (ImportException exc) {
            log.error("", exc);
            importStatus.addFileStatus(FileImportStatus.createFailedImport(message("settings.roles.export.rolesRightSheet"),
                    (roleCode + "-" + rightCode), exc.getMessage()));
        }
    }

    @Override
    protected boolean isIncorrectFileFormat(InputStream fileInputStream, String filename) {
        XSSFWorkbook workbook;
        try {
            workbook = new XSSFWorkbook(fileInputStream);

            final DataFormatter formatter = new DataFormatter();

            final XSSFSheet sheet;
            final Row firstRow;
            // The inner try closes the workbook even if reading the first sheet fails; after the
            // close, only the already fetched sheet name and first-row cell are read.
            try {
                sheet = workbook.getSheetAt(0);
                Iterator<Row> rows = sheet.iterator();
                // An empty first sheet gives no first row and is reported as an incorrect format.
                firstRow = rows.hasNext() ? rows.next() : null;
            }
            finally {
                workbook.close();
            }

            // Returning true tells the caller the file is rejected, after an error entry for the
            // validation phase has been stored under the file's base name.
            if (firstRow == null || invalidFormat(formatter, sheet, firstRow)) {
                importStatus.addFileStatus(
                        new FileImportStatus(FilenameUtils.getName(filename), message("import.incorrectFileFormat"),
                                false, Phase.VALIDATION, FileImportStatus.Status.ERROR));
                return true;
            }
        }
        catch (IOException e) {
            log.error("", e);
            importStatus.addFileStatus(new FileImportStatus(FilenameUtils.getName(filename), message("import.fileError"),
                    false, Phase.VALIDATION, FileImportStatus.Status.ERROR));
            return true;
        }
        // Returning false means the format was accepted, and no status entry is added for the
        // file.
        return false;
    }

    @Override
    protected void updateImportStatus(String fileName, int totalCount) {
        if (progressListener != null) {
            // The file name is passed on as given, whereas the tag importer strips any path before
            // calling nextFile.
            progressListener.nextFile(fileName, totalCount);
        }
    }

    @Override
    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        if (progressListener != null) {
            // The message combines the base file name with the current file position and the entry
            // count, for example file 2 with 5 entries.
            progressListener.nextFile(
                    message("import.validationStatus", FilenameUtils.getName(filename), activeFile, howManyEntries)
            );
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isDetailProgressActive() {
        // Detail progress is reported as inactive, and setDetailProgressListener below ignores its
        // argument.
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
        // A message key is returned, not the resolved header text.
        return "settings.roles.import.object.header";
    }

    /**
     * The result is true unless the first sheet's name is found in the multiMessage value for the
     * roles sheet key and the formatted text of cell A1 is found in the value for the role code
     * header key.
     */
    private boolean invalidFormat(final DataFormatter formatter, final XSSFSheet sheet, final Row firstRow) {
        return !(multiMessage("settings.roles.export.rolesSheet").contains(sheet.getSheetName())
                && (multiMessage("settings.roles.export.rolesSheet.code")
                .contains(formatter.formatCellValue(firstRow.getCell(0)))));
    }
}
