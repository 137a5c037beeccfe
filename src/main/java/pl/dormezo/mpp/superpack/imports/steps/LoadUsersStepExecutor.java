/*
 * Runs the superpack step that loads users from a zip archive. After a system-config rights check,
 * it parses the step node, opens the pack's zip and copies the archive's first entry into the
 * temporary work directory. That file then goes to MassUserImporter. The importer's outcome
 * becomes the step status under the node's business-error policy, while read, zip and import
 * failures go through its system-error policy. Progress is reported through the listener and
 * status fields inherited from the shared step base.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.ImportException;

import javax.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.user.MassUserImporter;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.WorkDirUtils;

public class LoadUsersStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadUsers> {

    private static final Logger log = LoggerFactory.getLogger(LoadUsersStepExecutor.class);


    public static final String STEP_NAME = "loadUsers";

    LoadUsersStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    public void execute(Node node) {
        // Only users holding SYSTEM_CONFIG_ACCESS may run this step; without it the step is marked
        // as lacking rights before any node parsing or extraction happens.
        if (!UserRoleChecker.hasAnyRights(PackUtils.createListWithSystemConfigRights())) {
            markNoRights(STEP_NAME);
            return;
        }

        // This step counts as exactly one unit of work in the shared import status.
        spImportStatus.setHowManyToExecute(1);

        // The node is parsed first because the business and system error policies used below and
        // in the catches come from nodeObject.
        try (ZipFile zipFile = readNodeAndOpenZip(node, MppPack.LoadUsers.class)) {
            // Only the archive's first entry is read; any further entries are ignored.
            ZipEntry entry = zipFile.entries().nextElement();
            File outFile = new File(WorkDirUtils.TMP_DIR + entry.getName());
            File baseDir = new File(WorkDirUtils.TMP_DIR).getCanonicalFile();
            // Canonical paths are compared, so an entry name such as ../x that resolves outside
            // TMP_DIR is refused with an IOException and reported through the zip-error branch
            // below.
            if (!outFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
                throw new IOException("Invalid zip entry name: " + entry.getName());
            }
            FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), outFile);

            MassUserImporter importer = new MassUserImporter(outFile.getAbsolutePath(), serviceProvider.getUsersService(), serviceProvider.getSystemRoleManagementService(), null);
            importer.setProgressListener(progressListener);
            importer.processUploadedFile();
            // resolveImportStatus reads the importer's result, so it must follow
            // processUploadedFile.
            resolveImportStatus(importer, STEP_NAME, nodeObject.getOnBusinessError());
        } catch (ImportException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, e.getMessage());
        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage()));
        } catch (MissingRightsException e) {
            // A rights refusal raised from inside the import ends the same way as the check at the
            // top.
            markNoRights(STEP_NAME);
        }
    }
}
