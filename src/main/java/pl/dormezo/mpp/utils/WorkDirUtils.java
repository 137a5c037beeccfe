package pl.dormezo.mpp.utils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Temporary work directories of imports and exports, under the system temp directory. Directory
 * paths are given with a trailing separator, so a file name can be appended directly.
 */
public final class WorkDirUtils {

    private static final Logger log = LoggerFactory.getLogger(WorkDirUtils.class);
    private static final String WORK_ROOT = "mpp-work";
    private static final String LAYOUT_FILE = "mainPage.html";
    /**
     * The system temporary directory, ending with a separator so a file name can be appended.
     */
    public static final String TMP_DIR = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + File.separator;

    private WorkDirUtils() {
    }

    private static File getRoot() {
        return new File(System.getProperty("java.io.tmpdir"), WORK_ROOT);
    }

    /**
     * Creates a new, empty directory with a unique name and returns its path.
     */
    public static String createNewWorkDirectory() {
        File dir = new File(getRoot(), UUID.randomUUID().toString());
        if (!dir.mkdirs()) {
            throw new IllegalStateException("Cannot create work directory " + dir);
        }
        return dir.getAbsolutePath() + File.separator;
    }

    public static void removeWorkDirectory(String path) {
        if (path == null) {
            return;
        }
        try {
            FileUtils.deleteDirectory(new File(path));
        } catch (IOException e) {
            log.warn("Cannot remove work directory {}: {}", path, e.getMessage());
        }
    }

    public static String getDirnameFromFullPath(String fullPath) {
        return FilenameUtils.getFullPath(fullPath);
    }

    public static String getFilenameFromFullPath(String fullPath) {
        return FilenameUtils.getName(fullPath);
    }

    /**
     * Start page template, which an administrator may put in the work root.
     */
    public static File getLayoutFile() {
        return new File(getRoot(), LAYOUT_FILE);
    }
}
