package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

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
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;
import pl.dormezo.mpp.mp.service.function.FunctionImplementationFilesUtil;
import pl.dormezo.mpp.snapshot.job.imp.parfun.ParFunElementImporter;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

/**
 * Performs import of a single function identified by a code only once:
 * if there are multiple files with different extensions in the specified folder with the given code,
 * files are processed until the first one with the correct extension is saved or skipped, and the others are not imported.
 * <p>
 * Stateless.
 */
public class FunctionElementImporter implements ParFunElementImporter<FunctionImportResult> {

    private static final Logger log = LoggerFactory.getLogger(FunctionElementImporter.class);

    /**
     * Statuses are ranked from worst to best, so min over this order yields the worst one. For
     * example, min(WARNING, OK) gives WARNING, and min(WARNING, SKIP) gives WARNING.
     */
    private final Comparer<GeneralImportStatus> statusComparerFromWorstToBest =
            new Comparer<>(GeneralImportStatus.ERROR, GeneralImportStatus.WARNING, GeneralImportStatus.SKIP,
                    GeneralImportStatus.OK);

    @NotNull
    private final FunctionFileReader functionFileReader;

    @NotNull
    private final SnapshotImportFunctionService functionService;

    /**
     * Package-private; FunctionImportJob builds one per run with a new FunctionFileReader.
     */
    FunctionElementImporter(@NotNull FunctionFileReader functionFileReader, @NotNull SnapshotImportFunctionService functionService) {
        this.functionFileReader = functionFileReader;
        this.functionService = functionService;
    }

    /** {@inheritDoc} */
    @Override
    public FunctionImportResult importGlobalElement(String code, Map<String, Path> filesByExtension, String currentProfileCode) {
        return importFunction(new FunctionIdentifier(code), filesByExtension, currentProfileCode);
    }

    /** {@inheritDoc} */
    @Override
    public FunctionImportResult importRegionParamElement(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension,
                                                         String currentProfileCode) {
        return importFunction(new FunctionIdentifier(code, regionInfo), filesByExtension, currentProfileCode);
    }

    /**
     * Function import is never postponed.
     */
    @Override
    public boolean shouldPostponeImport(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension) {
        return false;
    }

    /**
     * No implementation, dictionaries are not used by function import.
     */
    @Override
    public void addDictionary(String dictionary, Set<String> values) {

    }

    /**
     * Imports a function identified by {@code functionIdentifier}. In the process, it uses the map {@code filesByExtension} - it verifies
     * their extensions, then reads and tries to import the files up till the first one, whose save was successful
     * (a skipped save is also regarded as success).
     * <p>
     * Note that the method skips unknown extensions (based on {@link FunctionImplementationFilesUtil#isValidExtension(String)}.
     *
     * @param functionIdentifier  function identification
     * @param filesByExtension    map with a list of paths to function files matching an extension
     * @param currentProfileCode  profileCode
     * @return                    result with the worst import status of all processed files
     */
    private FunctionImportResult importFunction(FunctionIdentifier functionIdentifier, Map<String, Path> filesByExtension,
                                                String currentProfileCode) {

        log.debug("start importing function {} from snapshot", functionIdentifier.getFunctionCode());
        logIfRegionAndVersionAttached(functionIdentifier);

        ImportMessageComposer messageComposer = new ImportMessageComposer();

        // Files with an unsupported extension are dropped here, but each one first gets a message.
        // The early return below therefore still reports them.
        List<Map.Entry<String, Path>> filesToProcess = getFilesWithCorrectExtension(filesByExtension, messageComposer);
        if (filesToProcess.isEmpty()) {
            // Having no usable file gives WARNING, not ERROR. The path is still built from every
            // entry, including the rejected ones.
            return getNoCorrectExtensionResult(functionIdentifier, messageComposer, getPath(filesByExtension));
        }

        // The starting status counts all files for the code, including invalid extensions. More
        // than one file caps the result at WARNING even if the first save is OK. For example, f.js
        // plus f.txt yields at best WARNING.
        GeneralImportStatus worstStatus = filesByExtension.size() == 1 ? GeneralImportStatus.OK : GeneralImportStatus.WARNING;

        if (log.isTraceEnabled())
            log.trace("size of filesByExtension: {}, temporary import status: [{}]", filesByExtension.size(), worstStatus);

        // An index loop is needed so the untried remainder can be taken with subList once a file
        // succeeds.
        for (int i = 0; i < filesToProcess.size(); i++) {
            Map.Entry<String, Path> element = filesToProcess.get(i);
            log.debug("processing file {}", element.getValue());

            // Files are tried in the map's iteration order, so that order decides which file wins.
            FunctionReadingResult readResult = functionFileReader.readFunction(functionIdentifier.getFunctionCode(), element.getValue(),
                    element.getKey());

            FunctionImportResult saveResult = null;
            // Only OK or WARNING reads are saved. A null saveResult means no save was attempted.
            if (isSuccess(readResult.getStatus()))
                saveResult = saveFunction(readResult, functionIdentifier, currentProfileCode);

            if (saveResult == null)
                worstStatus = compareResults(worstStatus, readResult);
            else
                worstStatus = compareResults(worstStatus, readResult, saveResult);

            if (log.isTraceEnabled())
                log.trace("compared import status: [{}]", worstStatus);

            messageComposer.addReadSaveMessage(readResult, saveResult);

            // A skipped save also ends the loop. worstStatus still carries failures from earlier
            // files, so a later success after an ERROR returns ERROR.
            if ((saveResult != null) && isSuccessOrSkip(saveResult.getImportStatus())) {
                // no need to process other files
                addUnprocessedFilesMessage(filesToProcess.subList(i + 1, filesToProcess.size()), messageComposer);
                // end: success
                return getSuccessfulSaveResult(worstStatus, functionIdentifier, messageComposer.toString(), getPath(filesByExtension));
            }
        }

        // Reached only when no file was saved or skipped. The status is the worst seen across
        // every tried file.
        return getFailedImportResult(worstStatus, functionIdentifier, messageComposer.toString(), getPath(filesByExtension));
    }

    /**
     * Logs function identity in case region and version are attached to the given identifier.
     *
     * @param functionIdentifier function identification
     */
    private void logIfRegionAndVersionAttached(FunctionIdentifier functionIdentifier) {
        if (StringUtils.isNotBlank(functionIdentifier.getRegionCode()))
            log.debug("function is attached to region: {} and version: {}", functionIdentifier.getRegionCode(),
                    functionIdentifier.getVersion());
    }

    private GeneralImportStatus compareResults(GeneralImportStatus worstStatus, FunctionReadingResult readResult) {
        if (log.isTraceEnabled())
            log.trace("start comparing statuses: \n- temporary import status [{}] \n- function reading status [{}]",
                worstStatus, readResult.getStatus());
        return worstStatus = statusComparerFromWorstToBest.min(worstStatus, readResult.getStatus());
    }

    private GeneralImportStatus compareResults(GeneralImportStatus worstStatus, FunctionReadingResult readResult,
                                               FunctionImportResult saveResult) {
        log.debug("function saved with result: {}", saveResult.getImportStatus());
        if (log.isTraceEnabled()) {
            log.trace("start comparing statuses: \n- temporary import status [{}]  \n- function reading status [{}]  \n- function saving status [{}]",
                    worstStatus, readResult.getStatus(), saveResult.getImportStatus());
        }
        return worstStatus = statusComparerFromWorstToBest.min(worstStatus, readResult.getStatus(), saveResult.getImportStatus());
    }

    private FunctionImportResult getNoCorrectExtensionResult(FunctionIdentifier functionIdentifier,
                                                             ImportMessageComposer messageComposer, String path) {
        log.debug("stop importing function {}. No files with correct extension found. Function import status: [{}]",
                functionIdentifier.getFunctionCode(), GeneralImportStatus.WARNING);

        // files never processed, quit, add info and return
        messageComposer.addNoFileWithCorrectExtensionMessage();
        return new FunctionImportResult(GeneralImportStatus.WARNING, ImportResult.ImportAction.IMPORT, functionIdentifier,
                messageComposer.toString()).withPath(path);
    }

    private FunctionImportResult getSuccessfulSaveResult(GeneralImportStatus worstStatus, FunctionIdentifier functionIdentifier,
                                                         String message, String path) {
        // SKIP ranks above WARNING, so this branch is reached only with a single file whose read
        // was OK and whose save was skipped.
        if (worstStatus == GeneralImportStatus.SKIP) {
            log.debug("stop importing function {}. Function read from file {} was skipped. Function import status: [{}]",
                    functionIdentifier.getFunctionCode(), path, worstStatus);
        } else {
            log.debug("stop importing function {}. Function read from file {} saved successfully. Function import status: [{}]",
                    functionIdentifier.getFunctionCode(), path, worstStatus);
        }
        return new FunctionImportResult(worstStatus, ImportResult.ImportAction.IMPORT, functionIdentifier, message).withPath(path);
    }

    private FunctionImportResult getFailedImportResult(GeneralImportStatus worstStatus, FunctionIdentifier functionIdentifier,
                                                       String message, String path) {
        log.debug("stop importing function {}. Import failed for all files associated with the function. Import status: [{}]",
                functionIdentifier.getFunctionCode(), worstStatus);
        return new FunctionImportResult(worstStatus, ImportResult.ImportAction.IMPORT, functionIdentifier, message).withPath(path);
    }

    private void addUnprocessedFilesMessage(List<Map.Entry<String, Path>> unprocessedFiles, ImportMessageComposer messageComposer) {
        unprocessedFiles.forEach(entry -> {
            messageComposer.addUnprocessedFileMessage(entry.getValue());
            log.debug("skipping file {} - function already saved", entry.getValue());
        });
    }

    /**
     * Returns path to function source file. If there's more than one file, then it returns the corresponding pattern ending with
     * {@code .*}, e.g.:
     * <ul>
     *     <li> {@code path/to/file.js}
     *     <li> {@code path/to/file.*}
     * </ul>
     * @param filesByExtension map with a list of paths to function files matching an extension
     * @return path to the definition file or path pattern, {@code null} if the map is empty
     */
    private String getPath(@NotNull Map<String, Path> filesByExtension) {
        if (filesByExtension.isEmpty())
            return null;

        // For several files, the pattern uses the base name of whichever entry iterates first. For
        // example, dir/f.js and dir/f.groovy give dir/f.*.
        Path elementPath = filesByExtension.values().iterator().next();

        if (filesByExtension.size() == 1)
            return elementPath.toString();

        String baseFileName = FilenameUtils.getBaseName(elementPath.toString());
        Path parent = elementPath.getParent();

        // A bare file name has no parent, so the pattern is just the base name, e.g. f.*.
        if (parent != null)
            return parent.resolve(baseFileName).toString() + ".*";
        else
            return baseFileName + ".*";
    }

    /**
     * Gets entries of {@code filesByExtension} whose extension is valid; an invalid extension message is added for the others.
     *
     * @param filesByExtension map with a list of paths to function files matching an extension
     * @return                 list of entries from {@code filesByExtension} with a valid extension
     */
    private List<Map.Entry<String, Path>> getFilesWithCorrectExtension(Map<String, Path> filesByExtension,
                                                                       ImportMessageComposer messageComposer) {
        List<Map.Entry<String, Path>> result = new ArrayList<>();
        // The returned list keeps the map's iteration order, which later sets the order of
        // attempts.
        filesByExtension.entrySet().forEach(entry -> {
            String extension = entry.getKey();
            log.debug("verifying file extension {}", extension);
            if (FunctionImplementationFilesUtil.isValidExtension(extension)) {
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
     * Checks if import was a success or was skipped.
     */
    private boolean isSuccessOrSkip(GeneralImportStatus status) {
        return isSuccess(status) || status == GeneralImportStatus.SKIP;
    }

    /**
     * Checks if import was a success.
     */
    private boolean isSuccess(GeneralImportStatus status) {
        // WARNING counts as success, both for deciding to save and for stopping.
        return status == GeneralImportStatus.OK || status == GeneralImportStatus.WARNING;
    }

    /**
     * Imports the {@code FunctionModel} from the reading result through importGlobalFunction() or
     * importRegionParamDefinition() of {@code SnapshotImportFunctionService} instance
     *
     * @param readingResult      result of reading function file
     * @param functionIdentifier function identification
     * @param currentProfileCode current profile code
     * @return {@code FunctionImportResult}
     */
    private FunctionImportResult saveFunction(FunctionReadingResult readingResult, FunctionIdentifier functionIdentifier,
                                              String currentProfileCode) {

        log.debug("saving function {} read from file {}", functionIdentifier.getFunctionCode(), readingResult.getSourcePath());

        FunctionModel functionModel = readingResult.getFunctionModel();
        String profile = functionIdentifier.getProfileCode();
        FunctionImportResult result;

        // A null profile code routes to the global import. Otherwise the region info is rebuilt
        // from the identifier's profile, region and version.
        if (profile == null) {
            result = functionService.importGlobalFunction(functionModel, currentProfileCode);
        } else {
            ParFunRegionInfoModel regionInfo = new ParFunRegionInfoModel(profile, functionIdentifier.getRegionCode(), functionIdentifier.getVersion());
            result = functionService.importRegionParamDefinition(regionInfo, functionModel, currentProfileCode);
        }

        if (isSuccessOrSkip(result.getImportStatus()))
            log.debug("function {} read from file {} process succesfully", functionIdentifier.getFunctionCode(), readingResult.getSourcePath());
        else
            log.debug("saving function {} read from file {} failed", functionIdentifier.getFunctionCode(), readingResult.getSourcePath());

        return result;
    }
}
