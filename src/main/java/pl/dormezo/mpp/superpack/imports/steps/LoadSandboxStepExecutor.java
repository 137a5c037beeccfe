/*
 * Runs the superpack "loadSandbox" step. It reads the step node into a MppPack.LoadSandbox and
 * opens its zip, checks the import right and the current profile, then copies the first zip entry
 * into memory. A ContextExcelImporter subclass validates that data and saves it. Results go into
 * the inherited spImportStatus through the mark/register/break helpers. ImportException,
 * JAXBException and IOException are each logged and reported as a system error under STEP_NAME,
 * using the node's onSystemError setting.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.domain.SystemRights;
import io.oblevik.runtime.exception.ImportException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.context.ContextExcelImporter;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

public class LoadSandboxStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadSandbox> {

    private static final Logger log = LoggerFactory.getLogger(LoadSandboxStepExecutor.class);

    public static final String STEP_NAME = "loadSandbox";

    LoadSandboxStepExecutor(final ServiceProvider serviceProvider,
                            final ProgressListener progressListener,
                            final IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    public void execute(final Node node) {
        // One unit of work is expected; importSandbox counts it as executed only after the import
        // call returns.
        spImportStatus.setHowManyToExecute(1);
        // The try-with-resources closes the zip on every exit, including the early returns for
        // missing rights or profile.
        try (final ZipFile zipFile = readNodeAndOpenZip(node, MppPack.LoadSandbox.class)) {
            if (!UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT)) {
                markNoRights(STEP_NAME);
                return;
            }
            // The profile code is needed because ContextImporter validates the data against
            // getCurrentProfileCode().
            if (LoginHelper.getCurrentProfileCode() == null) {
                breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME,
                        Messages.message("context.model.import.error.noProfile"),
                        Messages.message("context.model.import.error.noProfile"));
                return;
            }

            // Only the first entry is read; any further entries in the archive are not imported.
            final ZipEntry entry = zipFile.entries().nextElement();
            importSandbox(zipFile, entry);
        } catch (final ImportException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, e.getMessage());
        } catch (final JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME,
                    Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (final IOException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME,
                    Messages.message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage()));
        }
    }

    private void importSandbox(final ZipFile zipFile, final ZipEntry entry) throws IOException {
        try (final ByteArrayOutputStream baos = getOutputStream(zipFile.getInputStream(entry))) {
            final ContextImporter cimporter = new ContextImporter();
            cimporter.setDetailProgressListener(detailProgressListener);
            cimporter.setProgressListener(progressListener);
            cimporter.importData(baos, serviceProvider.getContextTypesDefinitionService(), nodeObject.isRemoveNotInFile());
            // Picks up errors already registered under STEP_NAME, for example by the importer, and
            // reports them again as a validation error.
            final String errors = spImportStatus.getErrors(STEP_NAME);
            if (StringUtils.isNotBlank(errors)) {
                breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.loadDomain.validationError", errors));
            }
            // Reached whenever the import and the error check return normally, so errors that were
            // only registered still leave the step marked finished and counted.
            markFinished(STEP_NAME);
            spImportStatus.incrementHowManyExecuted();
        }
    }

    /**
     * Buffers the whole entry in memory. Closing a ByteArrayOutputStream has no effect, so the
     * returned buffer stays readable. The input stream is closed here because the caller keeps no
     * reference to it.
     */
    private ByteArrayOutputStream getOutputStream(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IOUtils.copy(inputStream, baos);
        inputStream.close();
        baos.close();
        return baos;
    }

    /**
     * A non-static inner class, so it can use spImportStatus, nodeObject and the executor's
     * register/break helpers.
     */
    private class ContextImporter extends ContextExcelImporter {

        void importData(final ByteArrayOutputStream baos, final ContextTypesDefinitionService contextTypesDefinitionService,
                        final boolean removeOldTypes) throws IOException {
            // Sets the inherited service and removeOldTypes before validateData and saveData run.
            this.service = contextTypesDefinitionService;
            this.removeOldTypes = removeOldTypes;
            validateData(baos, getCurrentProfileCode());
            final List<String> errors = getAllErrors();
            // An empty sheet takes the warning branch even when errors exist, because the empty
            // check comes before the error branch. With 3 errors on a non-empty sheet, the count 3
            // and the errors joined by "<br>" are reported.
            if (errors.isEmpty() && !isContextExcelEmpty()) {
                saveData();
                spImportStatus.addFileStatus(ImportStatus.FileImportStatus.createDoneImport(STEP_NAME, ""));
            } else if (isContextExcelEmpty()) {
                registerWarningStatus(STEP_NAME, Messages.message("context.model.export.empty.error"));
            } else {
                breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.loadSandbox.errors", errors.size()), StringUtils.join(errors, "<br>"));
            }
        }
    }
}
