/*
 * Exports system roles, rights and role-to-right assignments into three sheets of one workbook,
 * then writes the workbook to the given stream. Roles are fetched once and feed both the role
 * sheet and the assignment sheet, while rights come from the right service. Each sheet has a
 * header row followed by one row per item. Each finished sheet is reported to the progress
 * listener.
 */
package pl.dormezo.mpp.exports;

import pl.dormezo.mpp.utils.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.imports.ProgressListener;

public class RolesExcelExporter extends AbstractExcelExporter {

    public static final int HOW_MANY = 5;

    /**
     * Sheets are created in the order roles, rights, assignments, and nextFile fires after each
     * one, even after cancellation.
     */
    public void export(OutputStream out, SystemRoleManagementService roleService, SystemRightService rightService, ProgressListener progressListener) throws IOException {

        List<SystemRole> roles = roleService.getRoles();

        writeRoles(roles);
        progressListener.nextFile(Messages.message("settings.roles.export.rolesSheet"));

        writeRights(rightService.getRights());
        progressListener.nextFile(Messages.message("settings.roles.export.rightSheet"));

        writeRolesRights(roles);
        progressListener.nextFile(Messages.message("settings.roles.export.rolesRightSheet"));

        workBook.write(out);
    }

    private void writeRolesRights(List<SystemRole> roles) {
        Sheet objectsSheet = workBook.createSheet(Messages.message("settings.roles.export.rolesRightSheet"));
        initColumnsWidth(2, objectsSheet);
        int rowIndex = 0;
        Row header = objectsSheet.createRow(rowIndex++);
        int cellIndex = 0;
        createHeaderCell(cellIndex++, Messages.message("settings.roles.export.rolesRightSheet.roleCode"), header);
        createHeaderCell(cellIndex, Messages.message("settings.roles.export.rolesRightSheet.rightCode"), header);

        for (SystemRole role : roles) {
            // One row per role and right pair: a role with two rights and another with three give
            // rows 1 to 5.
            for (SystemRightDto right : role.getRights()) {
                // Returning here ends the whole sheet, not only the current role.
                if (isCancelled()) return;

                cellIndex = 0;
                Row row = objectsSheet.createRow(rowIndex++);
                createDataCell(cellIndex++, role.getCode(), row);
                createDataCell(cellIndex, right.getCode(), row);
            }
        }
    }

    private void writeRights(List<SystemRightDto> rights) {
        Sheet objectsSheet = workBook.createSheet(Messages.message("settings.roles.export.rightSheet"));
        initColumnsWidth(2, objectsSheet);
        int rowIndex = 0;
        Row header = objectsSheet.createRow(rowIndex++);
        int cellIndex = 0;
        createHeaderCell(cellIndex++, Messages.message("settings.roles.export.rightSheet.code"), header);
        createHeaderCell(cellIndex, Messages.message("settings.roles.export.rightSheet.description"), header);
        for (SystemRightDto right : rights) {
            // After cancellation createRows writes nothing, but this loop still runs over the
            // remaining rights.
            createRows(objectsSheet, rowIndex++, right.getCode(), right.getDescription());
        }
    }

    private void writeRoles(List<SystemRole> roles) {
        Sheet objectsSheet = workBook.createSheet(Messages.message("settings.roles.export.rolesSheet"));
        initColumnsWidth(2, objectsSheet);
        int rowIndex = 0;
        Row header = objectsSheet.createRow(rowIndex++);
        int cellIndex = 0;
        createHeaderCell(cellIndex++, Messages.message("settings.roles.export.rolesSheet.code"), header);
        createHeaderCell(cellIndex, Messages.message("settings.roles.export.rolesSheet.description"), header);
        for (SystemRole role : roles) {
            createRows(objectsSheet, rowIndex++, role.getCode(), role.getDescription());
        }
    }

    /**
     * Shared by the role and right sheets; it returns without creating the row once cancelled,
     * which is the only cancellation handling those two sheets have.
     */
    private void createRows(Sheet objectsSheet, int rowIndex, String code, String description) {
        if (isCancelled()) return;

        int cellIndex = 0;
        Row row = objectsSheet.createRow(rowIndex);
        createDataCell(cellIndex++, code, row);
        createDataCell(cellIndex, description, row);
    }
}
