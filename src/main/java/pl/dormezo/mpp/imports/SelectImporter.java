/*
 * Reads a text upload, from a plain file or a zip entry, into a list of lines and hands that list
 * to the result handler. Before import, isIncorrectFileFormat accepts only .txt names whose whole
 * content matches CONTENT_PATTERN, and records a VALIDATION-phase error status otherwise. Each
 * imported file is then recorded as a done status, and the progress listener, if one is set, is
 * told about the next file. Detail progress and the final results view are both turned off.
 */
package pl.dormezo.mpp.imports;

import pl.dormezo.mpp.utils.Messages;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;

public class SelectImporter extends AbstractMassImporter implements MassImporter {

    private ProgressListener progressListener;

    /**
     * Matched against the entire file content with Pattern.matches, so one character outside the
     * class rejects the file.
     */
    private static final String CONTENT_PATTERN = "([\\w.-[\\r\\n|\\r|\\n]]+)";
    private static final String TXT_SUFFIX = ".txt";
    /**
     * Replaced by each processData call, so it holds the lines of the last file read.
     */
    private List<String> foundList = new ArrayList<>();

    public SelectImporter(final String uploadedFilename, final SelectImportResultHandler handler) {
        super(uploadedFilename, handler, ValidationLevel.GLOBAL);
    }

    @Override
    protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) throws IOException {
        try (InputStream stream = zipFile.getInputStream(entry)) {
            processData(stream);
        }
    }

    @Override
    protected void importData(String fileName) throws IOException {
        try (final FileInputStream stream = new FileInputStream(fileName)) {
            processData(stream);
        } catch (FileNotFoundException e) {
            log.warn("could not find file:{}", fileName, e);
        }
    }

    protected void importAction(InputStream stream) throws IOException {
        processData(stream);
    }

    private void processData(InputStream stream) throws IOException {
        String content = IOUtils.toString(stream, StandardCharsets.UTF_8);
        // Line endings are normalised to LF: with any CRLF present every CR is removed, otherwise
        // lone CRs become LFs. For example "a\r\nb" becomes "a\nb" and splits into ["a", "b"].
        if (content.contains("\r\n")) {
            content = content.replaceAll("\r", "");
        } else if (content.contains("\r")) {
            content = content.replaceAll("\r", "\n");
        }
        // split drops trailing empty strings, so a final newline adds no empty line; the list from
        // Arrays.asList has a fixed size.
        this.foundList = Arrays.asList(content.split("\n"));
        if (handler != null) {
            ((SelectImportResultHandler) handler).setStreamList(foundList);
        }
    }

    @Override
    protected void updateImportStatus(String fileName, int totalCount) {
        // The code is always empty because a plain text file has no per-row codes.
        this.importStatus.addFileStatus(ImportStatus.FileImportStatus.createDoneImport(fileName, ""));
        if (this.progressListener != null) {
            this.progressListener.nextFile(fileName, totalCount);
        }
    }

    @Override
    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
    }

    @Override
    protected Set<String> getCorrectSuffixes(Set<String> additionalSuffixes) {
        Set<String> correctSuffixes = new HashSet<>();
        correctSuffixes.add(TXT_SUFFIX);
        return correctSuffixes;
    }

    @Override
    protected boolean isIncorrectFileFormat(InputStream stream, String filename) {
        if (filename.endsWith(TXT_SUFFIX)) {
            try {
                // Reads the whole stream, so it is consumed once validation is done.
                final String streamString = IOUtils.toString(stream, StandardCharsets.UTF_8);
                if (streamString.isEmpty()) {
                    addValidationError(filename, "parametrization.common.filters.noData");
                    return true;
                } else if (Pattern.matches(CONTENT_PATTERN, streamString)) {
                    return false;
                } else {
                    addValidationError(filename, "parametrization.common.filters.wrongContent");
                    return true;
                }

            } catch (IOException ex) {
                // A read failure rejects the file, but it is only logged and adds no status.
                Logger.getLogger(SelectImporter.class.getName()).log(Level.SEVERE, null, ex);
                return true;
            }
        }
        // Reached only for names without the .txt suffix.
        addValidationError(filename, "common.onlyTxt");
        return true;
    }

    private void addValidationError(String filename, String messageKey) {
        final String message = Messages.message(messageKey);
        // The status has succeed true with ERROR, so it adds to both succeededCount and the error
        // list, and clearErrors keeps it.
        this.importStatus.addFileStatus(new ImportStatus.FileImportStatus(filename, message, true, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isDetailProgressActive() {
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {
    }

    @Override
    public boolean showFinishResults() {
        return false;
    }

    @Override
    public String getObjectHeader() {
        return null;
    }

    public List<String> getFoundList() {
        return foundList;
    }
}
