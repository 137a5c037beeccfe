/*
 * Imports entries for a single parameter from CSV or text files through the mass-import framework,
 * which calls importData once per file. Each stream is first checked by the superclass
 * isFileValid; a file that passes gets a CsvEntriesImportExecutor, built from the delimiter, the
 * detail progress listener and the current dictionaries. That executor and the parameter are
 * wrapped in a configuration and handed to the facade with the profile code, and the facade's
 * result is written back into importStatus. The setters for the delimiter and both listeners must
 * be called before importing to take effect.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import com.google.common.collect.Sets;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.AbstractImporter;
import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.entry.executor.CsvEntriesImportExecutor;
import pl.dormezo.mpp.imports.parameter.entry.executor.ParameterEntryExcelImportService;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;

public class CSVParameterImporter extends AbstractMassImporter implements MassImporter {
    private static final Logger log = LoggerFactory.getLogger(CSVParameterImporter.class);
    private final ParameterDto parameter;
    private final ParameterEntryExcelImportService entryExcelImportService;
    private final ParameterImportFacade parameterImportFacade;
    private ProgressListener progressListener;
    private IntegerProgressListener detailProgressListener;
    private String delimiter;
    /**
     * The profile code is fixed at construction and sent with every facade call.
     */
    private String currentProfileCode;

    CSVParameterImporter(ParameterDto parameterDto, String uploadedFilename, ParameterEntryExcelImportService entryExcelImportService, ParameterImportFacade parameterImportFacade, ImportResultHandler handler, String currentProfileCode) {
        // Validation uses BEFORE_FILE_IMPORT, unlike the GLOBAL level used for extract comparison.
        super(uploadedFilename, handler, AbstractImporter.ValidationLevel.BEFORE_FILE_IMPORT);
        this.entryExcelImportService = entryExcelImportService;
        this.parameterImportFacade = parameterImportFacade;
        this.parameter = parameterDto;
        this.currentProfileCode = currentProfileCode;

    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isDetailProgressActive() {
        return true;
    }

    @Override
    public boolean showFinishResults() {
        return true;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {
        this.detailProgressListener = progressListener;
    }

    @Override
    public String getObjectHeader() {
        // This returns a message key, not resolved text.
        return "parametrization.parameters.import.object.header";
    }

    /**
     * totalCount is ignored. Progress reports the number of files that passed validation.
     */
    protected void updateImportStatus(String fileName, int totalCount) {
        if (progressListener != null) {
            // The second argument is the running count of files with positive validation taken
            // from importStatus, not a per-file entry count.
            progressListener.nextFile(fileName, importStatus.getWithPositiveValidation());
        }
    }

    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        if (progressListener != null) {
            // The message gets the base name of the path, the index of the file being validated
            // and the total number of entries, in that order.
            progressListener.nextFile(Messages.message("import.validationStatus", FilenameUtils.getName(filename), activeFile, howManyEntries));
        }
    }

    /**
     * Zip entries are never imported, only logged, matching canProcessZipFile returning false.
     */
    protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) {
        log.warn("CSV import does not support zip file import");
    }

    protected void importData(String fileName) throws IOException {
        // The stream is closed as soon as importParameter returns, so the executor must finish
        // reading it within the facade call.
        try (FileInputStream stream = new FileInputStream(fileName)) {
            importParameter(stream, fileName);
        } catch (FileNotFoundException e) {
            log.warn("could not find file:{}", fileName, e);
        }
    }

    /**
     * Files that fail the superclass check are skipped without calling the facade. That check runs
     * before the debug log, so rejected files are never logged here.
     */
    private void importParameter(InputStream stream, String filename) {
        if (!isFileValid(stream, filename))
            return;
        log.debug("enter importParameter, filename={}", filename);
        // delimiter is passed exactly as set, which is null unless setDelimiter was called before
        // the import.
        ParameterImportResult importResult = importParameter(new CsvEntriesImportExecutor.CsvProperties(filename, delimiter, stream));
        log.debug("import result:{}", importResult);
        // The result records its own outcome for this filename in the shared importStatus, so
        // nothing else here reports success or failure.
        importResult.resolveImportResult(importStatus, filename);
    }

    private ParameterImportResult importParameter(CsvEntriesImportExecutor.CsvProperties csvProperties) {
        // Each call builds a new configuration, so no executor or parameter state is carried from
        // one file to the next.
        return parameterImportFacade.importParameter(new EntriesFetchExecutorImportConfiguration(createCsvEntriesExecutor(csvProperties), parameter), currentProfileCode);
    }

    private CsvEntriesImportExecutor createCsvEntriesExecutor(CsvEntriesImportExecutor.CsvProperties csvProperties) {
        // detailProgressListener stays null unless setDetailProgressListener was called first.
        return new CsvEntriesImportExecutor(csvProperties, detailProgressListener, entryExcelImportService,
                parameterImportFacade.findAllDictionaries());
    }

    /**
     * No format check is made, and every file is reported as correctly formatted.
     */
    protected boolean isIncorrectFileFormat(InputStream stream, String filename) {
        return false;
    }

    @Override
    protected Set<String> getCorrectSuffixes(Set<String> additionalSuffixes) {
        // The additionalSuffixes argument is ignored, so only .txt and .csv names are accepted,
        // whatever the caller supplies.
        return Sets.newHashSet(".txt", ".csv");
    }

    protected boolean canProcessZipFile() {
        // Returning false keeps the framework from routing zip archives here, which matches the
        // zip-entry method that only logs a warning.
        return false;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
