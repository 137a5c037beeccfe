/*
 * Imports one flow element from snapshot files. It filters the extension-keyed map down to the
 * entry keyed "flow" and reads that file through ElementFileReader. A readable flow is then saved
 * through SnapshotImportFunctionService, either globally or as a region parameter definition,
 * depending on whether the identifier carries a profile. Read and save statuses are folded into
 * one worst status, and each step adds text to an ImportMessageComposer whose final string becomes
 * the result message. The result path is the single file, or a base-name wildcard when several
 * files share the element.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.flow;

import static pl.dormezo.mpp.imports.GeneralImportStatus.ERROR;
import static pl.dormezo.mpp.imports.GeneralImportStatus.OK;
import static pl.dormezo.mpp.imports.GeneralImportStatus.SKIP;
import static pl.dormezo.mpp.imports.GeneralImportStatus.WARNING;

import io.oblevik.runtime.flow.FlowPrefix;

import javax.validation.constraints.NotNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.common.utils.compare.Comparer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.imports.function.FunctionValidator;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;
import pl.dormezo.mpp.snapshot.job.imp.parfun.ParFunElementImporter;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.ElementFileReader;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.FunctionReadingResult;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.ImportMessageComposer;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.SnapshotImportFunctionService;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

/**
 * Both entry points wrap the code, with the flow prefix added, in a FunctionIdentifier and hand it
 * to one shared import routine; postponement is never requested and dictionaries are ignored.
 */
public class FlowElementImporter implements ParFunElementImporter<FunctionImportResult> {

    private static final Logger log = LoggerFactory.getLogger(FlowElementImporter.class);

    /**
     * The elements by their importance.
     */
    private final Comparer<GeneralImportStatus> statusComparerFromWorstToBest =
            new Comparer<>(
                    ERROR,
                    WARNING,
                    SKIP,
                    OK
            );


    /**
     * Produces a FunctionReadingResult whose status decides whether a save is attempted.
     */
    @NotNull
    private final ElementFileReader flowFileReader;
    @NotNull
    private final SnapshotImportFunctionService importService;

    public FlowElementImporter(
            @NotNull ElementFileReader flowFileReader,
            @NotNull SnapshotImportFunctionService importService) {
        this.flowFileReader = flowFileReader;
        this.importService = importService;
    }

    @Override
    public FunctionImportResult importGlobalElement(String code, Map<String, Path> filesByExtension,
                                                    String currentProfileCode) {
        // The prefix is applied before the identifier is built, so reading and saving both see the
        // prefixed code.
        return importFlow(new FunctionIdentifier(FlowPrefix.withPrefix(code)), filesByExtension, currentProfileCode);
    }

    @Override
    public FunctionImportResult importRegionParamElement(String code, ParFunRegionInfoModel regionInfo,
                                                         Map<String, Path> filesByExtension,
                                                         String currentProfileCode) {
        // The region info stored in the identifier is what later makes saveFlow take the region
        // import path.
        return importFlow(new FunctionIdentifier(FlowPrefix.withPrefix(code), regionInfo), filesByExtension,
                currentProfileCode);
    }

    @Override
    public boolean shouldPostponeImport(String code, ParFunRegionInfoModel regionInfo,
                                        Map<String, Path> filesByExtension) {
        // Flows never wait for other elements, so the caller can import them in any order.
        return false;
    }

    @Override
    public void addDictionary(String dictionary, Set<String> values) {
        // do nothing
    }

    /**
     * Returns as soon as the save step reports success or SKIP for a file. Otherwise every
     * candidate is tried and a failed result carrying the worst status seen is returned.
     */
    private FunctionImportResult importFlow(
            FunctionIdentifier flowIdentifier, Map<String, Path> filesByExtension,
            String currentProfileCode) {
        log.debug("start importing flow {} from snapshot", flowIdentifier.getFunctionCode());
        logIfRegionAndVersionAttached(flowIdentifier);
        final ImportMessageComposer messageComposer = new ImportMessageComposer();

        // Map keys are unique, so at most one entry is keyed "flow" and this list holds zero or
        // one file; every other entry only produces an invalid-extension message.
        final List<Map.Entry<String, Path>> filesToProcess =
                getFilesWithCorrectExtension(filesByExtension, messageComposer);
        if(filesToProcess.isEmpty()) {
            return getNoCorrectExtensionResult(flowIdentifier, messageComposer, getPath(filesByExtension));
        }
        // Any extra file next to the flow caps the best outcome at WARNING. For example, {flow,
        // json} starts at WARNING, and a read and save that both report OK still end as WARNING.
        GeneralImportStatus worstStatus = (filesByExtension.size() == 1) ? OK : WARNING;
        if(log.isTraceEnabled()) {
            log.trace("size of filesByExtension: {}, temporary import status: [{}]", filesByExtension.size(), worstStatus);
        }
        
        for (int i = 0; i < filesToProcess.size(); i++) {
            final Map.Entry<String, Path> element = filesToProcess.get(i);
            log.debug("processing file {}", element.getValue());
            final FunctionReadingResult readResult
                    = flowFileReader.readFlow(flowIdentifier.getFunctionCode(),
                    element.getValue(),
                    element.getKey());
            FunctionImportResult saveResult = null;
            // Only OK or WARNING reads are saved; an ERROR or SKIP read is recorded with a null
            // save result.
            if (isSuccess(readResult.getStatus())) {
                    saveResult = saveFlow(readResult, flowIdentifier, currentProfileCode);
            }

            // A null save result means nothing was saved, so only the read status is folded in.
            if (saveResult == null) {
                worstStatus = compareResults(worstStatus, readResult);
            } else {
                worstStatus = compareResults(worstStatus, readResult, saveResult);
            }
            if (log.isTraceEnabled()) {
                log.trace("compared import status: [{}]", worstStatus);
            }
            // Runs for every file, saved or not, so the message keeps one entry per attempt in
            // processing order.
            messageComposer.addReadSaveMessage(readResult, saveResult);
            
            
            // A SKIP from the save step also ends the loop, since the element counts as handled;
            // any remaining files are reported as unprocessed.
            if (saveResult != null && isSuccessOrSkip(saveResult.getImportStatus())) {
                addUnprocessedFilesMessage(filesToProcess.subList(i + 1, filesToProcess.size()), messageComposer);
                return getSuccessfulSaveResult(worstStatus, flowIdentifier, messageComposer.toString(), getPath(filesByExtension));
            }
        }

        // Reached when no save succeeded or was skipped. For example, a read returning ERROR makes
        // the result ERROR.
        return getFailedImportResult(worstStatus, flowIdentifier, messageComposer.toString(), getPath(filesByExtension));
    }

    private void logIfRegionAndVersionAttached(FunctionIdentifier identifier) {
        if (StringUtils.isNotBlank(identifier.getRegionCode())) {
            log.debug("flow is attached to region: {} and version: {}",
                    identifier.getRegionCode(), identifier.getVersion());
        }
    }

    /**
     * Folds one status into the running worst using min of statusComparerFromWorstToBest, whose
     * listed order ERROR, WARNING, SKIP, OK decides which status wins.
     */
    private GeneralImportStatus compareResults(GeneralImportStatus worstStatus,
                                               FunctionReadingResult readResult) {
        if(log.isTraceEnabled()) {
            log.trace("start comparing statuses: \n- temporary import status [{}] \n- flow reading status [{}]",
                    worstStatus, readResult.getStatus());
        }
        worstStatus = statusComparerFromWorstToBest.min(worstStatus, readResult.getStatus());
        return worstStatus;
    }

    /**
     * Same fold over both the read and save statuses; used only when a save actually ran.
     */
    private GeneralImportStatus compareResults(
            GeneralImportStatus worstStatus, FunctionReadingResult readResult,
            FunctionImportResult saveResult) {
        log.debug("flow saved with result: {}", saveResult.getImportStatus());
        if(log.isTraceEnabled()) {
            log.trace("start comparing statuses: \n- temporary import status [{}]  \n- flow reading status [{}]  \n- flow saving status [{}]",
                    worstStatus, readResult.getStatus(), saveResult.getImportStatus());
        }
        worstStatus = statusComparerFromWorstToBest.min(worstStatus, readResult.getStatus(), saveResult.getImportStatus());
        return worstStatus;
    }

    /**
     * Used when no entry is keyed "flow", including an empty map. The outcome is WARNING rather
     * than ERROR, and the path may be null.
     */
    private FunctionImportResult getNoCorrectExtensionResult(
            FunctionIdentifier identifier, ImportMessageComposer messageComposer, String path) {
        log.debug("stop importing flow {}. No files with correct extension found. Flow import status: [{}]",
                identifier.getFunctionCode(), GeneralImportStatus.WARNING);
        messageComposer.addNoFileWithCorrectExtensionMessage();
        return new FunctionImportResult(
                GeneralImportStatus.WARNING,
                ImportResult.ImportAction.IMPORT,
                identifier, messageComposer.toString())
                .withPath(path);
    }

    /**
     * The status passed in is the folded worst, so a save that returned OK can still be reported
     * as WARNING.
     */
    private FunctionImportResult getSuccessfulSaveResult(GeneralImportStatus worstStatus,
                                                         FunctionIdentifier identifier, String message, String path) {
        if (worstStatus == SKIP) {
            log.debug("stop importing flow {}. Flow read from file {} was skipped. Flow import status: [{}]",
                    identifier.getFunctionCode(), path, worstStatus);
        } else {
            log.debug("stop importing flow {}. Flow read from file {} saved successfully. Flow import status: [{}]",
                    identifier.getFunctionCode(), path, worstStatus);
        }
        return new FunctionImportResult(
                worstStatus,
                ImportResult.ImportAction.IMPORT,
                identifier, message)
                .withPath(path);
    }

    private FunctionImportResult getFailedImportResult(GeneralImportStatus worstStatus,
                                                       FunctionIdentifier identifier, String message, String path) {

        log.debug("stop importing flow {}. Import failed for all files associated with the flow. Import status: [{}]",
                identifier.getFunctionCode(), worstStatus);
        return new FunctionImportResult(
                worstStatus,
                ImportResult.ImportAction.IMPORT,
                identifier, message)
                .withPath(path);
    }

    /**
     * Only logs and records messages; the listed files are never read.
     */
    private void addUnprocessedFilesMessage(List<Map.Entry<String, Path>> unprocessedFiles,
                                            ImportMessageComposer messageComposer) {
        unprocessedFiles
                .forEach(entry -> {
                    messageComposer.addUnprocessedFileMessage(entry.getValue());
                    log.debug("skipping file {} - flow already saved", entry.getValue());
                });
    }

    /**
     * Builds the path shown in the result from the first map value. Values /snap/a.flow and
     * /snap/a.json give "/snap/a.*", a single /snap/a.flow gives "/snap/a.flow", and an empty map
     * gives null.
     */
    private String getPath(@NotNull Map<String, Path> filesByExtension) {
        if (filesByExtension.isEmpty()) {
            return null;
        }
        // The map's iteration order decides which file supplies the wildcard; the base name is
        // taken from that one file only.
        final Path elementPath = filesByExtension.values().iterator().next();
        if (filesByExtension.size() == 1) {
            return elementPath.toString();
        }
        // getBaseName drops the directory and the last extension, so "/snap/a.flow" yields "a".
        final String baseFileName = FilenameUtils.getBaseName(elementPath.toString());
        final Path parent = elementPath.getParent();
        if (parent != null) {
            // Without a parent directory, as with a bare "a.flow" among several files, the result
            // is just "a.*".
            return parent.resolve(baseFileName) + ".*";
        }
        return baseFileName + ".*";
    }

    private List<Map.Entry<String, Path>> getFilesWithCorrectExtension(Map<String, Path> filesByExtension,
                                                                       ImportMessageComposer messageComposer) {
        List<Map.Entry<String, Path>> result = new ArrayList<>();
        filesByExtension.entrySet()
                .forEach(entry -> {
                    String extension = entry.getKey();
                    log.debug("verifying file extension {}", extension);
                    // The match is exact and case sensitive, so "FLOW" or ".flow" counts as an
                    // invalid extension.
                    if ("flow".equals(extension)) {
                        log.debug("correct file extension");
                        result.add(entry);
                    } else {
                        log.debug("invalid file extension");
                        messageComposer.addInvalidExtensionMessage(extension, entry.getValue());
                    }
                });
        return result;
    }

    /**
     * WARNING counts as success throughout this class, so a read with warnings still gets saved.
     */
    private boolean isSuccessOrSkip(GeneralImportStatus status) {
        return isSuccess(status) || status == SKIP;
    }

    private boolean isSuccess(GeneralImportStatus status) {
        return status == OK
                || status == WARNING;
    }

    /**
     * Chooses the import call by profile. No profile means a global function; otherwise a region
     * parameter definition is built from the identifier's profile, region code and version. Both
     * calls receive the same validator configuration, built fresh for each save.
     */
    private FunctionImportResult saveFlow(
            FunctionReadingResult readingResult, FunctionIdentifier identifier,
            String currentProfileCode) {
        log.debug("saving flow {} read from file {}",
                identifier.getFunctionCode(), readingResult.getSourcePath());
        final FunctionModel model = readingResult.getFunctionModel();
        final var profile = identifier.getProfileCode();
        final var validatorConfiguration =
                new FunctionValidator.Configuration()
                        .withCategories().withCode();
        FunctionImportResult result;
        if (profile == null) {
            result = importService.importGlobalFunction(model, currentProfileCode, validatorConfiguration);
        } else {
            final var regionInfo =
                    new ParFunRegionInfoModel(profile, identifier.getRegionCode(), identifier.getVersion());
            result = importService.importRegionParamDefinition(regionInfo, model,
                    currentProfileCode, validatorConfiguration);
        }
        if (isSuccessOrSkip(result.getImportStatus())) {
            log.debug("flow {} read from file {} process succesfully",
                    identifier.getFunctionCode(), readingResult.getSourcePath());
        } else {
            log.debug("saving flow {} read from file {} failed",
                    identifier.getFunctionCode(), readingResult.getSourcePath());
        }
        return result;
    }
}
