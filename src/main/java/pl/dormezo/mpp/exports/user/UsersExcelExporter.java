/*
 * Builds a one-sheet Excel workbook of system users and writes it to the caller's stream. The
 * sheet has a header row of seven localized column titles, then one row per user in list order.
 * The password hash is shown in braces and role codes are joined with commas. Progress is reported
 * per user, and the inherited cancel flag is checked after each row.
 */
package pl.dormezo.mpp.exports.user;

import pl.dormezo.mpp.utils.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.exports.AbstractExcelExporter;
import pl.dormezo.mpp.imports.ProgressListener;

/**
 * Eksport użytkowników do Excela
 */
public class UsersExcelExporter extends AbstractExcelExporter {

    /**
     * Placed between role codes in the roles column, e.g. codes ADMIN and USER give "ADMIN,USER".
     */
    public static final String ROLES_SEPARATOR = ",";

    /**
     * Dokonuje zapisu użytkowników do pliku excela, na jednym arkuszu użytkowników.
     *
     * @param out output względem miejsca zapsisu pliku excela.
     * @param progressListener monitor postępu
     */
    public void export(OutputStream out, List<SystemUser> users, ProgressListener progressListener) throws IOException {
        // The workbook is written to out even when writeUsers returned early on cancel, so a
        // cancelled export still contains the rows written so far.
        writeUsers(users, progressListener);
        workBook.write(out);
    }

    private void writeUsers(List<SystemUser> users, ProgressListener progressListener) {
        Sheet objectsSheet = workBook.createSheet(Messages.message("settings.users.export.usersSheet"));
        // Seven columns, matching the seven header cells below; i ends at 6 for the roles column.
        initColumnsWidth(7, objectsSheet);
        Row header = objectsSheet.createRow(0);
        int i = 0;
        createHeaderCell(i++, Messages.message("settings.users.export.columns.login"), header);
        createHeaderCell(i++, Messages.message("settings.users.export.columns.firstName"), header);
        createHeaderCell(i++, Messages.message("settings.users.export.columns.lastName"), header);
        createHeaderCell(i++, Messages.message("settings.users.export.columns.email"), header);
        createHeaderCell(i++, Messages.message("settings.users.export.columns.password"), header);
        createHeaderCell(i++, Messages.message("settings.users.export.columns.status"), header);
        createHeaderCell(i, Messages.message("settings.users.export.columns.roles"), header);
        // Data starts at row 1 because row 0 holds the header.
        int rowIndex = 1;
        for (SystemUser user : users) {
            i = 0;
            Row row = objectsSheet.createRow(rowIndex++);
            createDataCell(i++, user.getLogin(), row);
            createDataCell(i++, user.getFirstName(), row);
            createDataCell(i++, user.getLastName(), row);
            createDataCell(i++, user.getEmail(), row);
            createDataCell(i++, formatHashedPassword(user.getPassword()), row);
            createDataCell(i++, user.getStatus().name(), row);
            createDataCell(i, getRoleCodes(user.getRoles()), row);
            // Checked after the row is written but before progress is reported, so in a cancelled
            // export the last row is on the sheet with no matching nextFile call.
            if (isCancelled()) {
                log.debug("users export cancelled");
                return;
            }
            progressListener.nextFile(user.getLogin());
        }
    }

    /**
     * Metoda przerabia hasło do excela
     * @param password hash
     * @return hashed pass
     */
    private String formatHashedPassword(String password) {
        // Plain concatenation: "abc" becomes "{abc}", and a null hash becomes "{null}".
        return "{" + password + "}";
    }

    private String getRoleCodes(Collection<SystemRole> roles) {
        List<String> codes = new ArrayList<>();
        for (SystemRole role : roles) {
            codes.add(role.getCode());
        }
        // An empty role collection yields an empty string.
        return StringUtils.join(codes, ROLES_SEPARATOR);
    }

}
