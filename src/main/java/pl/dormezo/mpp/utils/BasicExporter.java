/*
 * Builds an export by asking each registered FilesProvider to write into a working directory. It
 * then either zips every produced file into one archive or renames the first produced file to the
 * final name. Callers add providers first and then call exportToFile. tempFilesPath and fileNames
 * are instance state that is overwritten by each export, so one instance holds the state of only
 * one export at a time. The static zip helpers work without an instance, given a directory and
 * file names.
 */
package pl.dormezo.mpp.utils;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BasicExporter {

    public enum FileType { ZIP, XLSX, XML, CSV, TXT }

    private List<FilesProvider> filesProviders = new ArrayList<>();
    private final FileType fileType;
    protected String tempFilesPath;
    protected volatile boolean cancelled = false;
    /**
     * Names produced by the current export; cleared at the start of each export.
     */
    private List<String> fileNames = new ArrayList<>();

    public BasicExporter(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * An absolute path is split into a file name and its parent directory. A relative path is
     * passed on with a null directory, so the directory is derived from the path itself.
     */
    public void exportToFile(Path filenamePath) {
        if (filenamePath.isAbsolute()) {
            exportToFile(filenamePath.getFileName(), filenamePath.getParent());
        } else {
            exportToFile(filenamePath, null);
        }
    }


    public Path exportToFile(Path finalFilename, Path path) {
        // With no directory, WorkDirUtils derives the working directory from the final name.
        // Otherwise a separator is appended so produced names can be concatenated directly, e.g.
        // /tmp/exp becomes /tmp/exp/.
        tempFilesPath = path == null ? WorkDirUtils.getDirnameFromFullPath(finalFilename.toString()) : path + File.separator;
        // A relative name is cut to its last element, e.g. out/report.xlsx becomes report.xlsx,
        // because it is later resolved against the working directory.
        if (path == null && !finalFilename.isAbsolute()) {
            finalFilename = finalFilename.getFileName();
        }
        createReportFiles();
        Path tmpPath = Paths.get(tempFilesPath);
        if (isToZip()) {
            createZipFile(tmpPath,
                    finalFilename,
                    fileNames);
            return tmpPath.resolve(finalFilename);
        } else {
            createSingleFile(tmpPath.resolve(finalFilename).toString(),
                    fileNames);
            // An absolute final name was used as the rename target unchanged, because resolving an
            // absolute path returns it as is.
            return finalFilename.isAbsolute() ? finalFilename : Paths.get(tempFilesPath).resolve(finalFilename);
        }
    }

    /**
     * Cancellation only reaches the providers, so an export already in its zip or rename step is
     * not interrupted.
     */
    public void cancel() {
        for (FilesProvider provider : filesProviders) {
            provider.cancel();
        }
    }

    /**
     * Clearing first keeps names from an earlier export out of this one. Provider order fixes the
     * order of entries in a zip and which file becomes the single-file result.
     */
    private void createReportFiles() {
        fileNames.clear();
        for (FilesProvider provider : filesProviders) {
            fileNames.addAll(provider.processFile(tempFilesPath));
        }
    }

    public void addFilesProvider(FilesProvider filesProvider) {
        filesProviders.add(filesProvider);
    }

    private void createSingleFile(String finalFilename, List<String> filenames) {
        log.debug("exporting to file {} first from files {}", finalFilename, filenames);
        // Only the first produced file is used; an empty list throws IndexOutOfBoundsException. A
        // failed rename is logged and ends the export with an OblevikRuntimeException.
        String currentFileName = tempFilesPath + filenames.get(0);
        boolean renamed = new File(currentFileName).renameTo(new File(finalFilename));
        if (!renamed) {
            log.warn("could not rename file:{} to:{}", currentFileName, finalFilename);
            throw new OblevikRuntimeException("Export error: could not rename " + currentFileName + " to " + finalFilename);
        }
    }

    /**
     * String-based entry point; both strings become Paths and the call is delegated unchanged.
     */
    public static void createZipFile(String dirPath, String finalFilename, List<String> filenames) {
        createZipFile(Paths.get(dirPath), Paths.get(finalFilename), filenames);
    }

    private static void createZipFile(Path dirPath, Path finalFilename, List<String> filenames) {
        log.debug("exporting to zipfile {}", finalFilename);
        if (log.isTraceEnabled()) {
            log.trace("exported files:{}", filenames);
        }
        // The archive is written into dirPath, alongside the files it packs. Any IOException is
        // logged and rethrown as OblevikRuntimeException.
        File file = dirPath.resolve(finalFilename).toFile();
        try (FileOutputStream zipout = new FileOutputStream(file);
             ZipOutputStream zos = new ZipOutputStream(zipout)) {
            addAllFilesToZip(dirPath, zos, filenames);
        } catch (IOException e) {
            log.error("", e);
            throw new OblevikRuntimeException("Export error:" + e.getMessage(), e);
        }
    }

    public boolean isToZip() {
        return isZipFile(fileType);
    }

    private static boolean isZipFile(FileType currentFileType) {
        return currentFileType == FileType.ZIP;
    }

    public String getFileExtension() {
        return getFileExtension(this.fileType);
    }

    public static String getFileExtension(FileType currentFileType) {
        // The extension is the enum name in lower case, e.g. XLSX gives xlsx.
        return currentFileType.name().toLowerCase();
    }

    public static void addAllFilesToZip(String tempPath, ZipOutputStream zos, List<String> filenames) throws IOException {
        addAllFilesToZip(Paths.get(tempPath), zos, filenames);
    }
    public static void addAllFilesToZip(Path tempPath, ZipOutputStream zos, Collection<String> filenames) throws IOException {
        for(String filename: filenames) {
            addToZipFile(tempPath, filename, zos);
        }
    }

    private static void addToZipFile(Path path, String filename, ZipOutputStream zos) throws IOException {
        // Each entry is named by the file's name relative to the directory. The entry is opened
        // before copying and closed after it. Bytes are copied in 1024-byte chunks until read
        // reports no more data.
        ZipEntry ze= new ZipEntry(filename);
        zos.putNextEntry(ze);
        try (FileInputStream in = new DeleteOnCloseFileInputStream(path.resolve(filename).toFile())) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
        }
        zos.closeEntry();
    }
}
