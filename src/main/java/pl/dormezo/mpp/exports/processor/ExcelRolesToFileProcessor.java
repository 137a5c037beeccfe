/*
 * Writes every role and right to one xlsx file in the temporary directory and returns that single
 * file name. RolesExcelExporter does the writing, using the two services and the progress
 * listener. The progress total is the exporter's fixed HOW_MANY constant, not a count taken from
 * the data.
 */
package pl.dormezo.mpp.exports.processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.exports.RolesExcelExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.utils.FileName;

/**
 * Processor eksportuje role i prawa do pliku Excel.
 */
public class ExcelRolesToFileProcessor extends AbstractReportToFileProcessor {
    private static final Logger log = LoggerFactory.getLogger(ExcelRolesToFileProcessor.class);
    private final SystemRoleManagementService roleService;
    private final SystemRightService rightService;

    /**
     * {@inheritDoc}
     * Eksportuje role i prawa.
     */
    @Override
    public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener, String currentProfileCode) throws IOException {
        log.debug("creating roles and rights excel file");
        List<String> createdFiles = new ArrayList<>();
        String filename = FileName.get("roles", null, "xlsx");
        // The path is joined without adding a separator, so tempFilesPath must already end with
        // one. Try-with-resources closes the stream even when the export throws.
        try (FileOutputStream out = new FileOutputStream(new File(tempFilesPath + filename))) {
            log.debug("adding file: " + filename);
            // The exporter is assigned to the inherited exporter field rather than a local, then
            // cast back to call the roles-specific export.
            exporter = new RolesExcelExporter();
            ((RolesExcelExporter) exporter).export(out, roleService, rightService, progressListener);
        }
        // Reached only if both the export and the stream close succeed, so the returned list holds
        // exactly this one name.
        createdFiles.add(filename);
        return createdFiles;
    }

    @Override
    public int howManyPositions() {
        return RolesExcelExporter.HOW_MANY;
    }

    public ExcelRolesToFileProcessor(SystemRoleManagementService roleService, SystemRightService rightService) {
        this.roleService = roleService;
        this.rightService = rightService;
    }
}
