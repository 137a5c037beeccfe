package pl.dormezo.mpp.snapshot;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * All available elements to export.
 */
public enum SnapshotElement {
    /**
     * CONTEXT has no directory of its own: its root directory is the empty path, and it is left
     * out of getImportRootElements.
     */
    CONTEXT,
    /**
     * Each directory path is the marker path with the element's directory name appended directly,
     * with no separator added here.
     */
    DOMAIN(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "domains"),
    FUNCTION(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "functions"),
    FLOW(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "flows"),
    PARAM(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "params"),
    PROFILE(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "profiles"),
    TAG(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "tags"),
    TEST(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "tests"),
    TEST_PACKAGE(SnapshotPath.HYPERON_DIR_MARKER.getPath() + "testPackages");

    /**
     * Root directory of the element, empty for elements without own directory.
     */
    private Path rootDirectory;

    /**
     * Elements with other entries than default
     */
    SnapshotElement(String dirname) {
        rootDirectory = Paths.get(dirname);
    }

    /**
     * Elements with default path to marker file.
     */
    SnapshotElement() {
        rootDirectory = Paths.get("");
    }

    /**
     * A new array is built on every call, so a caller may reorder or overwrite it without
     * affecting other callers. FLOW is left out as well: no import or export job, job priority or
     * export setting is wired for it.
     */
    public static SnapshotElement[] getImportRootElements() {
        return new SnapshotElement[]{
                DOMAIN,
                FUNCTION,
                PARAM,
                PROFILE,
                TAG,
                TEST,
                TEST_PACKAGE
        };
    }

    /**
     * @return directory to root marker
     */
    public Path getRootDirectory() {
        return rootDirectory;
    }
}
