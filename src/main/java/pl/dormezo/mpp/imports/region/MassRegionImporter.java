/*
 * Imports region data from uploaded Excel files, handling both single files and entries inside a
 * zip, at the GLOBAL validation level of AbstractMassImporter. Each opened stream goes to
 * RegionExcelReader.loadData together with a new MassRegionProcessor. That processor carries the
 * file name, the shared importStatus, the override flags and the import service.
 * isIncorrectFileFormat runs RegionExcelValidator over a stream and records a validation-phase
 * error in importStatus when the check fails. Per-file progress goes to an optional
 * ProgressListener; detail progress is switched off.
 */
package pl.dormezo.mpp.imports.region;

import pl.dormezo.mpp.utils.Messages;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.Getter;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exception.rights.MissingProfileRightsException;
import pl.dormezo.mpp.imports.AbstractImporter;
import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;

public class MassRegionImporter extends AbstractMassImporter implements MassImporter {

    private static final Logger log = LoggerFactory.getLogger(MassRegionImporter.class);
    /**
     * Serves as the log message when reading a file during the format check throws IOException.
     */
    private static final String ERROR_MSG_PREFIX = "region imports";

    /**
     * Optional; while it is null, the progress callbacks below do nothing.
     */
    private ProgressListener progressListener;

    private MassRegionImportService massRegionImportService;
    private final RegionExcelReader reader;
    private final OverrideActionConfiguration overrideConfiguration;

    /**
     * Groups the constructor inputs; its constructor is private, so instances come only from the
     * two factory methods.
     */
    public static class Configuration {
        @Getter private final String uploadedFilename;
        @Getter private final RegionExcelReader reader;
        @Getter private final ImportResultHandler handler;
        @Getter private final OverrideActionConfiguration overrideConfiguration;

        public static Configuration createConfiguration(String uploadedFilename, RegionExcelReader reader,
                                                        ImportResultHandler handler,
                                                        boolean overrideRegions, boolean overrideVersions) {
            return new Configuration(uploadedFilename, reader, handler,
                    new OverrideActionConfiguration(overrideRegions, overrideVersions));
        }

        /**
         * Shortcut that enables overriding of both existing regions and existing versions.
         */
        public static Configuration createOverrideConfiguration(String uploadedFilename, RegionExcelReader reader,
                                                                ImportResultHandler handler) {
            return createConfiguration(uploadedFilename, reader, handler, true, true);
        }

        private Configuration(String uploadedFilename, RegionExcelReader reader, ImportResultHandler handler,
                              OverrideActionConfiguration overrideConfiguration) {
            this.uploadedFilename = uploadedFilename;
            this.reader = reader;
            this.handler = handler;
            this.overrideConfiguration = overrideConfiguration;
        }
    }

    public MassRegionImporter(Configuration configuration, MassRegionImportService massRegionImportService) {
        super(configuration.getUploadedFilename(), configuration.getHandler(), AbstractImporter.ValidationLevel.GLOBAL);
        this.reader = configuration.getReader();
        this.overrideConfiguration = configuration.getOverrideConfiguration();
        this.massRegionImportService = massRegionImportService;
    }

    @Override
    protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) throws IOException, MissingProfileRightsException {
        // try-with-resources closes the entry stream after the reader has consumed it, even if
        // loading throws.
        try (InputStream stream = zipFile.getInputStream(entry)) {
            importData(stream, fileName);
        }
    }

    @Override
    protected void importData(String fileName) throws IOException, MissingProfileRightsException {
        try (FileInputStream stream = new FileInputStream(fileName)) {
            importData(stream, fileName);
        } catch (FileNotFoundException e) {
            log.warn("could not find file:{}", fileName, e);
        }
    }

    private void importData(InputStream stream, String fileName) throws IOException, MissingProfileRightsException {
        // Once the shared status is interrupted, the remaining files are skipped without being
        // read.
        if (importStatus.isInterrupted()) {
            return;
        }
        // A new processor is built for every file so that each one receives its own file name
        // alongside the shared status and overrides.
        reader.loadData(stream, new MassRegionProcessor(fileName, importStatus, overrideConfiguration,
                massRegionImportService));
    }

    @Override
    public boolean isDetailProgressActive() {
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {
        //detail progress not supported
    }

    @Override
    public boolean showFinishResults() {
        return true;
    }

    @Override
    public String getObjectHeader() {
        return "region.import.result.position";
    }

    @Override
    protected boolean isIncorrectFileFormat(InputStream stream, String filename) {
        RegionExcelValidator validator = new RegionExcelValidator();
        // The try block closes the caller's stream, so the stream cannot be read again after this
        // check.
        try (InputStream xlsInputStream = stream) {
            // A rejected file is recorded as an ERROR in the VALIDATION phase under its bare name,
            // without the path, and reported as incorrect.
            if (!validator.isFileCorrect(xlsInputStream)) {
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(
                        FilenameUtils.getName(filename), Messages.message("import.incorrectFileFormat"),
                        false, ImportStatus.FileImportStatus.Phase.VALIDATION,
                        ImportStatus.FileImportStatus.Status.ERROR));
                return true;
            }
            return false;
        } catch (IOException e) {
            log.error(ERROR_MSG_PREFIX, e);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(
                    FilenameUtils.getName(filename), Messages.message("import.fileError"),
                    false, ImportStatus.FileImportStatus.Phase.VALIDATION,
                    ImportStatus.FileImportStatus.Status.ERROR));
        }
        // Reached only after an IOException, making an unreadable file count as incorrectly
        // formatted.
        return true;
    }

    @Override
    protected void updateImportStatus(String fileName, int totalCount) {
        // The listener is told which file starts and how many entries it is expected to hold.
        if (progressListener != null) {
            progressListener.nextFile(fileName, totalCount);
        }
    }

    @Override
    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        if (progressListener != null) {
            // The status text shows the bare file name and the position of the active file among
            // all entries, for example file 2 of 5.
            progressListener.nextFile(Messages.message("import.validationStatus",
                    new Object[]{FilenameUtils.getName(filename), activeFile, howManyEntries}));
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

}
