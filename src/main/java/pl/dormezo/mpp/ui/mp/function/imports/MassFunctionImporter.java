/*
 * Imports functions from an uploaded ZIP. processZipFile opens the archive and deserializes it
 * into a map of file name to FunctionDto, using the current profile's regions and the user's
 * active versions. It then passes all the functions to FunctionImportFacade in one call and
 * records an OK, skipped or failed status for each result in importStatus. Entries ending in .xlsx
 * are format-checked by FunctionFileFormatValidator, and the accepted suffixes come from
 * FunctionImplementationFilesUtil. Progress goes only through a file-level listener, which may be
 * unset.
 */
package pl.dormezo.mpp.ui.mp.function.imports;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.AbstractImporter;
import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.function.FunctionImportFacade;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.function.FunctionImplementationFilesUtil;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ImportTagUtils;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.superpack.imports.function.FunctionDeserializer;
import pl.dormezo.mpp.superpack.imports.function.FunctionFileFormatValidator;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;

public class MassFunctionImporter extends AbstractMassImporter implements MassImporter {

    private static final Logger log = LoggerFactory.getLogger(MassFunctionImporter.class);

    /**
     * Null until setProgressListener is called, which is why both update methods check it first.
     */
    private ProgressListener progressListener;

    private RegionService regionService;
    private FunctionImportFacade functionImportFacade;
    private GuiStorage guiStorage;
    private ImportTagUtils importTagUtils;

    public MassFunctionImporter(String uploadedFilename, RegionService regionService, ImportResultHandler handler,
                                FunctionImportFacade functionImportFacade, GuiStorage guiStorage,
                                ImportTagUtils importTagUtils) {

        super(uploadedFilename, handler, AbstractImporter.ValidationLevel.GLOBAL);
        this.regionService = regionService;
        this.functionImportFacade = functionImportFacade;
        this.guiStorage = guiStorage;
        this.importTagUtils = importTagUtils;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isDetailProgressActive() {
        // No detail progress is reported, and setDetailProgressListener keeps no listener.
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {

    }

    @Override
    public boolean showFinishResults() {
        return true;
    }

    @Override
    public String getObjectHeader() {
        return "parametrization.functions.import.object.header";
    }

    protected void updateImportStatus(String fileName, int totalCount) {
        // If no listener has been set, progress updates are dropped without error.
        if (progressListener != null) {
            progressListener.nextFile(fileName, totalCount);
        }
    }

    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        if (progressListener != null) {
            // FilenameUtils.getName strips the directories, so "/tmp/up/funcs.zip" becomes
            // "funcs.zip", which is shown with the active file index and the entry count.
            progressListener.nextFile(Messages.message("import.validationStatus", FilenameUtils.getName(filename),
                    activeFile, howManyEntries));
        }
    }

    protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileNameWithPath) {

    }

    protected void importData(String fileName) {

    }

    protected boolean isIncorrectFileFormat(InputStream stream, String filename) {
        // Only names ending in lowercase ".xlsx" are validated. Any other name, including one
        // ending in ".XLSX", returns false and so counts as a correct format here.
        if (filename.endsWith(".xlsx")) {
            // The validator reports into importStatus. Its result is negated because this method
            // answers whether the format is incorrect.
            return !new FunctionFileFormatValidator().isValidFormat(stream, filename, importStatus);
        }

        return false;
    }

    @Override
    protected Set<String> getCorrectSuffixes(Set<String> additionalSuffixes) {
        // The argument is ignored and the function implementation extensions are passed to the
        // base class instead.
        return super.getCorrectSuffixes(FunctionImplementationFilesUtil.getSupportedExtensions());
    }

    protected void processZipFile() {
        // Try-with-resources closes the archive. An IOException from opening or reading it is
        // logged and swallowed, so no file status is added for it.
        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {
            ExtractedFunctionsWrapper extractedFunctionsWrapper = getFunctionsFromZipFile(zipFile);
            // Every deserialized function goes to the facade in a single call for the current
            // profile.
            Collection<FunctionImportResult> importResults = functionImportFacade
                    .importFunctions(extractedFunctionsWrapper.extractedFunctions, getCurrentProfileCode());

            for (FunctionImportResult importResult : importResults) {
                checkImportResult(extractedFunctionsWrapper, importResult);
            }
        } catch (IOException e) {
            log.error("", e);
        }
    }

    private ExtractedFunctionsWrapper getFunctionsFromZipFile(ZipFile zipFile) throws IOException {
        // Regions and active versions are fetched for the current profile before any entry is
        // deserialized. importStatus is passed to the deserializer as well.
        FunctionDeserializer functionDeserializer = new FunctionDeserializer(
                regionService.getAllRegionsForCurrentProfile(getCurrentProfileCode()),
                regionService.getUserActiveVersions(getCurrentProfileCode()), importTagUtils);

        return wrapFunctions(functionDeserializer.deserialize(zipFile, importStatus));
    }

    private ExtractedFunctionsWrapper wrapFunctions(Map<String, FunctionDto> fileNameToFunction) {
        ExtractedFunctionsWrapper wrapper = new ExtractedFunctionsWrapper();
        for (Map.Entry<String, FunctionDto> entry : fileNameToFunction.entrySet()) {
            wrapper.add(entry.getKey(), entry.getValue());
        }

        return wrapper;
    }

    private void checkImportResult(ExtractedFunctionsWrapper extractedFunctionsWrapper, FunctionImportResult result) {
        // The executed counter goes up once for each result, whatever its outcome.
        importStatus.incrementHowManyExecuted();

        // The file name is looked up by function code. If the code has no mapping, the status is
        // recorded with a null file name.
        String fileName = extractedFunctionsWrapper.functionCodeToFileNameMapping.get(result.getFunctionCode());
        String funCode = result.getFunctionCode();
        // Any status other than OK or SKIP is recorded as a failed import together with the
        // result's message.
        switch (result.getImportStatus()) {
            case OK:
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createDoneImport(fileName, funCode));
                break;
            case SKIP:
                importStatus.addFileStatus(
                        ImportStatus.FileImportStatus.createSkipped(fileName, funCode, result.getMessage()));
                break;
            default:
                importStatus.addFileStatus(
                        ImportStatus.FileImportStatus.createFailedImport(fileName, funCode, result.getMessage()));
                break;
        }
    }

    /**
     * Keeps the functions to import together with a reverse map from function code to source file
     * name, which checkImportResult uses to label each result.
     */
    private static class ExtractedFunctionsWrapper {
        private final Collection<FunctionDto> extractedFunctions = new ArrayList<>();
        private final Map<String, String> functionCodeToFileNameMapping = new HashMap<>();

        void add(String fileName, FunctionDto function) {
            extractedFunctions.add(function);
            // When two files yield the same function code, both functions stay in the list but the
            // map keeps only the later file name.
            functionCodeToFileNameMapping.put(function.getCode(), fileName);
        }
    }

    /**
     * @return Aktualny kod profilu biznesowego.
     */
    public String getCurrentProfileCode() {
        // Read from GuiStorage on every call rather than cached, so each step uses the profile
        // that is current at that moment.
        return guiStorage.getCurrentProfileCode();
    }
}
