/*
 * Handles one uploaded superpack archive: it checks the .zip suffix, extracts pack.xml and nested
 * .zip entries beside the upload, and splits any <properties> blocks out of pack.xml into
 * properties.xml in the same directory. isCorrectConfiguration must run first, since
 * isPropertiesToDefine and removePropertiesFromPackXML both read the pack.xml it writes.
 */
package pl.dormezo.mpp.superpack.imports;

import pl.dormezo.mpp.utils.Messages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.superpack.imports.exceptions.PackValidationException;

public class SuperpackFile {

    private static final Logger log = LoggerFactory.getLogger(SuperpackFile.class); //NOSONAR
    public static final String CONFIG_FILE = "pack.xml";
    public static final String PROPERTIES_FILE = "properties.xml";
    private static final String PROPERTY_TAG_OPEN = "<properties>";
    private static final String PROPERTY_TAG_CLOSE = "</properties>";
    private static final String ZIP = ".zip";

    private final String uploadedFilename;

    /**
     * Directory part of the upload name with its trailing separator, e.g. "/tmp/up/" for
     * "/tmp/up/pack.zip"; a bare "pack.zip" gives "", so every derived path becomes relative to
     * the working directory.
     */
    private final String fullPath;

    public SuperpackFile(String uploadedFilename) {
        this.uploadedFilename = uploadedFilename;
        this.fullPath = FilenameUtils.getFullPath(uploadedFilename);
    }

    boolean isCorrectFileFormat() {
        return uploadedFilename.endsWith(ZIP);
    }

    /**
     * True only when a root entry named exactly pack.xml exists and is copied to getProcessFile(),
     * replacing any earlier copy; a missing entry or any I/O failure gives false.
     */
    boolean isCorrectConfiguration() {
        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {
            ZipEntry entry = zipFile.getEntry(CONFIG_FILE);
            if (entry == null) return false;
            try (InputStream stream = zipFile.getInputStream(entry)) {
                String configFile = getProcessFile();
                File destination = new File(configFile);
                FileUtils.copyInputStreamToFile(stream, destination);
            }
            return true;
        } catch (IOException e) {
            log.error("", e);
            return false;
        }

    }

    /*
    Remove properties from pack structure.
    When can't find propertiesDefinition start or end tag.
    One of this tag is missing throws PackValidationException
     */
    public void removePropertiesFromPackXML() {

        Path path = Paths.get(getProcessFile());
        Charset charset = StandardCharsets.UTF_8;

        try {
            String content = new String(Files.readAllBytes(path), charset);
            int howManyProperties = StringUtils.countMatches(content, PROPERTY_TAG_OPEN);
            // With no open tag the file is left untouched.
            if (howManyProperties > 0) {
                String[] propertiesDef = StringUtils.substringsBetween(content, PROPERTY_TAG_OPEN, PROPERTY_TAG_CLOSE);
                // substringsBetween gives null when no open tag is followed by a close tag, e.g. a
                // lone "<properties>", and that is reported as a broken definition.
                if (propertiesDef == null) {
                    throw new PackValidationException(Messages.message("superpack.dialog.incorrectPropertiesDefinition"));
                }
                // Each whole block, tags included, is removed once and any stray tags afterwards.
                for (String property : propertiesDef)
                    content = StringUtils.replaceOnce(content, PROPERTY_TAG_OPEN + property + PROPERTY_TAG_CLOSE, "");
                content = StringUtils.remove(content, PROPERTY_TAG_OPEN);
                content = StringUtils.remove(content, PROPERTY_TAG_CLOSE);
                // The result overwrites pack.xml in UTF-8, e.g. "a<properties>x</properties>b" is
                // written back as "ab".
                Files.write(path, content.getBytes(charset));
                log.info(" in pack {} {} properties saved to file", howManyProperties, getProcessFile());
            }
        } catch (IOException e) {
            log.error("", e);
            throw new PackValidationException(Messages.message("superpack.dialog.propertiesReadProblem", e.getMessage()), e);
        }
    }

    /**
     * Moves the properties definition of pack.xml into getPropertiesFile(); false when pack.xml has none.
     */
    public boolean isPropertiesToDefine() {
        try {
            String content = new String(Files.readAllBytes(Paths.get(getProcessFile())), StandardCharsets.UTF_8);
            if (!content.contains(PROPERTY_TAG_OPEN)) return false;
            String[] properties = StringUtils.substringsBetween(content, PROPERTY_TAG_OPEN, PROPERTY_TAG_CLOSE);
            // All blocks are joined into one element, e.g. two blocks holding a and b give
            // "<properties>ab</properties>"; with unpaired tags nothing is written here and the
            // call below throws.
            if (properties != null) {
                Files.write(Paths.get(getPropertiesFile()), (PROPERTY_TAG_OPEN + String.join("", properties) + PROPERTY_TAG_CLOSE).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            log.error("", e);
            throw new PackValidationException(Messages.message("superpack.dialog.propertiesReadProblem", e.getMessage()), e);
        }
        // Stripping has to come after the copy above, or the blocks would be gone from pack.xml
        // before they are saved.
        removePropertiesFromPackXML();
        return true;
    }

    public String getPropertiesFile() {
        return fullPath + PROPERTIES_FILE;
    }

    public String getProcessFile() {
        return fullPath + CONFIG_FILE;
    }

    /**
     * Collects full entry names ending in .zip, directory prefix included, e.g. "sub/a.zip"; the
     * set has no order.
     */
    Set<String> getFilenamesToLoad() throws IOException {
        Set<String> zipFiles = new HashSet<>();

        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().endsWith(ZIP)) zipFiles.add(entry.getName());
            }
        }
        return zipFiles;
    }

    /**
     * Extracts the named entry to the same relative place under the upload directory and returns
     * that path, or null when the entry escapes the directory or I/O fails.
     */
    String unzip(String file) {
        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {
            ZipEntry entry = zipFile.getEntry(file);
            File destination = new File(fullPath + file);
            checkInsideFullPath(destination, file);
            FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), destination);
            return fullPath + file;
        } catch (IOException e) {
            log.error("", e);
        }
        return null;
    }


    public String getUploadedFilename() {
        return uploadedFilename;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first, e.g. "../x.zip" under
     * "/tmp/up/" becomes "/tmp/x.zip" and is refused; Path.startsWith matches whole name elements,
     * so "/tmp/up2/a" is not inside "/tmp/up".
     */
    private void checkInsideFullPath(File destination, String entryName) throws IOException {
        Path baseDir = new File(fullPath.isEmpty() ? "." : fullPath).getCanonicalFile().toPath();
        Path target = destination.getCanonicalFile().toPath();
        if (!target.startsWith(baseDir)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
    }
}
