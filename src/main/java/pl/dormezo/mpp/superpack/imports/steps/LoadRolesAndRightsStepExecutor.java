/*
 * Runs the roles-and-rights step. It first requires the SYSTEM_CONFIG_ACCESS right, then copies
 * the first zip entry into the temp work directory and runs MassRoleImporter over it. The base
 * class then resolves the step status from the importer. Progress goes through
 * RoleProgressListener, which forwards only the named role stages. A PackImportOnBusinessException
 * stops the step whatever the node's business-error setting says. Other failures are logged and
 * reported as system errors or as missing rights.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import static pl.dormezo.mpp.utils.Messages.message;

import io.oblevik.runtime.exception.ImportException;

import javax.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Node;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.role.MassRoleImporter;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportOnBusinessException;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.WorkDirUtils;

/**
 * @see pl.dormezo.mpp.ui.administration.superpack.xml.MppPack.LoadRolesAndRights
 */
@Slf4j
public class LoadRolesAndRightsStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadRolesAndRights> {

    public static final String STEP_NAME = "loadRolesAndRights";

    LoadRolesAndRightsStepExecutor(ServiceProvider serviceProvider,
            ProgressListener progressListener,
            IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    public void execute(Node node) {
        // The check runs before any work is planned or the zip is opened, so a user without the
        // right only gets a no-rights mark.
        if (!UserRoleChecker.hasRight(SystemRights.SYSTEM_CONFIG_ACCESS.name())) {
            this.markNoRights(STEP_NAME);
            return;
        }

        // The whole file counts as one unit of work.
        this.spImportStatus.setHowManyToExecute(1);

        try (ZipFile zipFile = this.readNodeAndOpenZip(node, MppPack.LoadRolesAndRights.class)) {
            // Only the first entry is read.
            ZipEntry entry = zipFile.entries().nextElement();
            File outFile = resolveInTmpDir(entry.getName());

            FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), outFile);
            MassRoleImporter importer = new MassRoleImporter(
                    outFile.getAbsolutePath(),
                    this.serviceProvider.getSystemRoleManagementService(),
                    this.serviceProvider.getRightService(),
                    null);
            importer.setProgressListener(new RoleProgressListener());
            importer.processUploadedFile();

            this.resolveImportStatus(importer, STEP_NAME, this.nodeObject.getOnBusinessError());
        } catch (ImportException e) {
            log.error("", e);
            this.breakOrOnlyRegisterWithSystemException(this.nodeObject.getOnSystemError(), STEP_NAME, e.getMessage());
        } catch (JAXBException e) {
            log.error("", e);
            this.breakOrOnlyRegisterWithSystemException(this.nodeObject.getOnSystemError(), STEP_NAME,
                    message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            log.error("", e);
            this.breakOrOnlyRegisterWithSystemException(this.nodeObject.getOnSystemError(), STEP_NAME,
                    message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage())
            );
        } catch (PackImportOnBusinessException e) {
            // The error type is fixed to STOP rather than taken from
            // nodeObject.getOnBusinessError().
            this.breakOrOnlyRegisterWithBusinessException(ErrorType.STOP, STEP_NAME, e.getMessage());
        } catch (MissingRightsException e) {
            this.markNoRights(LoadRolesAndRightsStepExecutor.STEP_NAME);
        }
    }

    /**
     * Canonical paths of the temp directory and the target are compared. An entry name that
     * resolves outside the temp directory, for example through "../", fails before anything is
     * written.
     */
    private static File resolveInTmpDir(String entryName) throws IOException {
        File baseDir = new File(WorkDirUtils.TMP_DIR).getCanonicalFile();
        File outFile = new File(WorkDirUtils.TMP_DIR + entryName);
        if (!outFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return outFile;
    }

    /**
     * Adapts the importer's progress to the step's listener. The single-argument callback is
     * dropped. The two-argument callback is forwarded only for "roles-rights", "roles" and
     * "rights", always with a total of 3, whatever total the importer passes. Example:
     * nextFile("roles", 7) reaches the step listener as nextFile("roles", 3).
     */
    private class RoleProgressListener implements ProgressListener {

        @Override
        public void nextFile(String filename) {
        }

        @Override
        public void nextFile(String filename, int totalFiles) {
            if ("roles-rights".equals(filename) || "roles".equals(filename) || "rights".equals(filename)) {
                LoadRolesAndRightsStepExecutor.this.progressListener.nextFile(filename, 3);
            }
        }
    }

}
