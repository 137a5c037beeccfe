/*
 * Runs the function-loading step of a pack import. It opens the zip named by the step node, checks
 * each entry's file type and definition format, deserializes the function definitions, passes them
 * to the function import facade, and records skipped and warning results. Problems at each stage
 * go to breakOrOnlyRegisterWithBusinessException with the node's on-business-error setting, so
 * that setting and the base class decide whether the step stops. spImportStatus is shared by every
 * stage. Validation adds positive validations and the deserializer adds errors. Import results
 * raise the executed count, and skips and warnings are added at the end. JAXB, I/O and import
 * exceptions are logged and reported as system errors.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import static pl.dormezo.mpp.utils.Messages.message;

import io.oblevik.runtime.exception.ImportException;

import javax.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.function.CorrectFileSuffixes;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.function.FunctionImplementationFilesUtil;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.superpack.imports.function.FunctionDeserializer;
import pl.dormezo.mpp.superpack.imports.function.FunctionFileFormatValidator;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

/**
 * @see MppPack.LoadFunctions
 */
@Slf4j
public class LoadFunctionsStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadFunctions> {

    /**
     * Step name passed with every status, warning and error registered by this executor.
     */
    public static final String STEP_NAME = "loadFunctions";


    public LoadFunctionsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
            IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    public void execute(Node node) {
        // The zip stays open for every stage below and is closed by try-with-resources, including
        // when one of the caught exceptions ends the step early.
        try (ZipFile zipFile = this.readNodeAndOpenZip(node, MppPack.LoadFunctions.class)) {
            this.detailProgressListener.nextStep(0, -1);
            int totalFiles = countEntries(zipFile);
            spImportStatus.setHowManyToExecute(totalFiles -1);

            // An empty result means every non-directory entry passed; otherwise it holds one
            // "name-message" part per failing entry, joined by <br>.
            String errors = validate(zipFile);
            if (StringUtils.isNotBlank(errors)) {
                this.breakOrOnlyRegisterWithBusinessException(this.nodeObject.getOnBusinessError(), STEP_NAME,
                        message("superpack.loadFunctions.validationError"), errors);
            }

            // The deserializer reports problems into spImportStatus instead of throwing. Comparing
            // the error count before and after the call is how new errors are detected; they are
            // then cleared.
            int errorsBefore = this.spImportStatus.getErrorsCount();
            Map<String, FunctionDto> fileNameToFunctionMapping = extractFunctionsFromZip(zipFile);
            if (errorsBefore != this.spImportStatus.getErrorsCount()) {
                this.breakOrOnlyRegisterWithBusinessException(this.nodeObject.getOnBusinessError(), STEP_NAME,
                        message("superpack.loadFunctions.definitionError"));
                this.spImportStatus.clearErrors();
            }


            Collection<FunctionImportResult> importResults = importFunctions(fileNameToFunctionMapping.values());
            // containsError also increments the executed count for each non-error result, so it
            // must run exactly once per import.
            if (containsError(importResults)) {
                this.breakOrOnlyRegisterWithBusinessException(this.nodeObject.getOnBusinessError(), STEP_NAME,
                        message("superpack.loadFunctions.importError"));
            }

            //in case of warning it is added also to spStatuses
            for (FunctionImportResult funResult : importResults) {
                addFileStatusForSkipOrWarningStatus(funResult);
            }

            this.markFinished(STEP_NAME);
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
        }
    }

    /**
     * A SKIP result becomes a skipped file status that uses the function code as both name and
     * code. A WARNING result is added to the warnings, registered under the step, and then routed
     * through business-error handling with an empty message. Any other status adds nothing here.
     */
    private void addFileStatusForSkipOrWarningStatus(FunctionImportResult funResult) {
        if (funResult.getImportStatus()== GeneralImportStatus.SKIP) {
            String code = funResult.getFunctionCode();
            this.spImportStatus.addFileStatus(ImportStatus.FileImportStatus.createSkipped(code, code, "skipped"));
        } else if (funResult.getImportStatus() == GeneralImportStatus.WARNING) {
            this.spImportStatus.addWarning(funResult.getMessage());
            this.registerWarningStatus("loadFunctions", funResult.getMessage());
            this.breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, "");
        }
    }

    /**
     * The deserializer gets the regions and the user's active versions for the current profile,
     * plus the tag utils. It returns file name to function mappings, and only the map's values are
     * imported.
     */
    private Map<String, FunctionDto> extractFunctionsFromZip(ZipFile zipFile) throws IOException {
        RegionService regionService = this.serviceProvider.getRegionService();
        FunctionDeserializer functionDeserializer = new FunctionDeserializer(
                regionService.getAllRegionsForCurrentProfile(getCurrentProfileCode()),
                regionService.getUserActiveVersions(getCurrentProfileCode()),
                this.serviceProvider.getImportTagUtils());
        return  functionDeserializer.deserialize(zipFile, this.spImportStatus);
    }

    private Collection<FunctionImportResult> importFunctions(Collection<FunctionDto> functions) {
        return this.serviceProvider.getFunctionImportFacade()
                .importFunctions(functions, true, this.progressListener, getCurrentProfileCode());
    }

    /**
     * The loop does not stop at the first error, so every non-error result is counted. Example:
     * results OK, ERROR, SKIP increment the executed count twice and return true.
     */
    private boolean containsError(Collection<FunctionImportResult> importResults) {
        boolean error = false;
        for (FunctionImportResult importResult : importResults) {
            if (importResult.getImportStatus() == GeneralImportStatus.ERROR) {
                error = true;
            } else {
                this.spImportStatus.incrementHowManyExecuted();
            }
        }
        return error;
    }

    /**
     * Entries are tested in this order: implementation body name, then definition suffix, then
     * everything else is invalid. A name that passes the body check is never read as a definition.
     * Only definition files are opened and parsed; body files are accepted by name alone. A zip
     * with only directories yields "".
     */
    private String validate(ZipFile zipFile) throws IOException {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        StringBuilder errors = new StringBuilder();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            if (endsWithCorrectBodySuffix(entry.getName())) {
                this.spImportStatus.addPositiveValidation();
            } else if (endsWithCorrectDefinitionSuffix(entry)) {
                if (isValidDefinitionFormat(zipFile, entry)) {
                    this.spImportStatus.addPositiveValidation();
                } else {
                    append( errors, entry.getName(), message("superpack.loadFunctions.definitionValidationError"));
                }
            } else {
                append( errors, entry.getName(), message("superpack.loadFunctions.invalidFileFormat"));
            }
        }
        return errors.toString();
    }

    private boolean endsWithCorrectBodySuffix(String entryName) {
        return FunctionImplementationFilesUtil.isValidFileName(entryName);

    }

    private boolean endsWithCorrectDefinitionSuffix(ZipEntry entry) {
        return entry.getName().endsWith(CorrectFileSuffixes.DEFINITION.getSuffix());
    }

    /**
     * Each definition entry gets its own stream, closed after the check. The validator also
     * receives spImportStatus for its own reporting.
     */
    private boolean isValidDefinitionFormat(ZipFile zipFile, ZipEntry entry) throws IOException {
        try (InputStream stream = zipFile.getInputStream(entry)) {
            return new FunctionFileFormatValidator().isValidFormat(stream, entry.getName(), this.spImportStatus);
        }
    }

    /**
     * The separator goes only between parts. Example: failures for a and b give
     * "a-msgA<br>b-msgB".
     */
    private void append(StringBuilder errors, String name, String msg) {
        if (errors.length() > 0) {
            errors.append("<br>");
        }
        errors.append(name);
        errors.append("-");
        errors.append(msg);
    }

}
