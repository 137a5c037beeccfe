/*
 * Superpack step that loads context type definitions from the first entry of a zip named by the
 * step node. execute sets the expected count to 1 and opens the zip with readNodeAndOpenZip, which
 * also fills nodeObject. It rejects a missing profile code, buffers the entry in memory and hands
 * it to ContextImporter, an inner subclass of ContextExcelImporter that validates and then saves
 * through the context types service. Outcomes are written to the shared spImportStatus.
 * ImportException, JAXB and IO failures are all routed with the onSystemError setting.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.ImportException;

import javax.xml.bind.JAXBException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.context.ContextExcelImporter;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class LoadContextStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadSandbox> {

    private static final Logger log = LoggerFactory.getLogger(LoadContextStepExecutor.class);

    public static final String STEP_NAME = "loadSandbox";

    public LoadContextStepExecutor(ServiceProvider serviceProvider,
                                   ProgressListener progressListener,
                                   IntegerProgressListener detailProgressListener,
                                   String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    public void execute(Node node) {
        // Set before anything can fail, so the status expects this step even when it stops early;
        // only a completed import raises the executed count.
        spImportStatus.setHowManyToExecute(1);
        try (ZipFile zipFile = readNodeAndOpenZip(node, MppPack.LoadSandbox.class)) {
            // Only a non-null profile code is required here; no write-right check is made in this
            // step.
            if (getCurrentProfileCode() == null) {
                // The same text is passed twice, as summary and as detail.
                breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(),
						STEP_NAME,
						Messages.message("context.model.import.error.noProfile"),
						Messages.message("context.model.import.error.noProfile")
				);
                return;
            }

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // Only the first entry is read; any further entries in the zip are ignored.
            ZipEntry entry = entries.nextElement();
            importContext(zipFile, entry);
        } catch (ImportException e) {
            log.error("",e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, e.getMessage());
        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage()));
        }
    }

    private void importContext(ZipFile zipFile, ZipEntry entry) throws IOException {
        // The whole entry is copied into memory first, because the importer validates from a
        // ByteArrayOutputStream.
        try(ByteArrayOutputStream stream = getOutputStream(zipFile.getInputStream(entry))) {
			ContextImporter contextImporter = new ContextImporter();
			contextImporter.setDetailProgressListener(detailProgressListener);
			contextImporter.setProgressListener(progressListener);
			contextImporter.importData(stream, serviceProvider.getContextTypesDefinitionService(), nodeObject.isRemoveNotInFile());
			// Reads back any errors registered under this step during the import, such as those
			// from ContextImporter, and reports a non-blank text again with the onBusinessError
			// setting.
			final String error = spImportStatus.getErrors(STEP_NAME);
			if (StringUtils.isNotBlank(error)) {
				breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(),
														STEP_NAME,
														Messages.message("superpack.loadDomain.validationError", error)
				);
			}
			markFinished(STEP_NAME);
			spImportStatus.incrementHowManyExecuted();
		}
    }

    private ByteArrayOutputStream getOutputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        IOUtils.copy(inputStream, result);
        // Closing a ByteArrayOutputStream has no effect, so the buffered bytes stay readable after
        // result.close().
        inputStream.close();
        result.close();
        return result;
    }

    private class ContextImporter extends ContextExcelImporter {
		void importData(ByteArrayOutputStream baos, ContextTypesDefinitionService service, boolean removeNotInFile) throws IOException {
			// service and removeOldTypes are inherited importer fields. They must be set before
			// validateData and saveData run.
			this.service = service;
			removeOldTypes = removeNotInFile;
			validateData(baos, getCurrentProfileCode());
			List<String> errors = getAllErrors();
			// With no errors the data is saved and the step recorded as done. With errors, a
			// non-empty sheet reports the error count with the errors joined by <br>. An empty
			// sheet with removeNotInFile false gives only a warning. An empty sheet with
			// removeNotInFile true registers nothing here.
			if(errors.isEmpty()) {
				saveData();
				spImportStatus.addFileStatus(ImportStatus.FileImportStatus.createDoneImport(STEP_NAME,""));
			} else if(!isContextExcelEmpty()){
				breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.loadSandbox.errors", errors.size()), StringUtils.join(errors, "<br>"));
			} else if(!removeNotInFile) {
				registerWarningStatus(STEP_NAME, Messages.message("context.model.import.empty.error"));
			}
		}
	}
}
