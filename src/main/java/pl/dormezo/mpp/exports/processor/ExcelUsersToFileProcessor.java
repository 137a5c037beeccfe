/*
 * Exports every system user to a single .xlsx file in the temp directory using a
 * UsersExcelExporter, and returns a one-element list holding the bare file name. The user list is
 * read once in the constructor, so howManyPositions and the export both work from that same list.
 */
package pl.dormezo.mpp.exports.processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.exports.user.UsersExcelExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.utils.FileName;

public class ExcelUsersToFileProcessor extends AbstractReportToFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(ExcelUsersToFileProcessor.class);

    private List<SystemUser> users;

    public ExcelUsersToFileProcessor(UserManagementService userService) {
        // Users created after construction are not included in the export.
        users = userService.getUsers();
    }

    @Override
    public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener, String currentProfileCode) throws IOException {
        log.debug("roles export");
        final List<String> createdFiles = new ArrayList<>();

        final String filename = FileName.get("users", null, "xlsx");

        // The directory and name are joined by plain concatenation, so tempFilesPath must end with
        // a path separator.
        try (FileOutputStream out = new FileOutputStream(new File(tempFilesPath + filename))) {
            log.info("adding file: " + filename);

            exporter = new UsersExcelExporter();
            ((UsersExcelExporter) exporter).export(out, users, progressListener);
        }

        // Reached only if the export finished and the stream closed without an exception.
        createdFiles.add(filename);
        return createdFiles;
    }

    @Override
    public int howManyPositions() {
        // One progress position per user, so an empty user list gives zero positions.
        return users.size();
    }
}
