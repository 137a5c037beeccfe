/*
 * Holds the options of one domain import: the profile code, whether unused items and the root are
 * deleted, whether only definitions are imported, and flags for multi-version, snapshot and simple
 * XML imports. The profile code and deleteUnused are fixed by the constructors. The other flags
 * come through constructors or through chained setters that return this. The progress listener is
 * created lazily as a do-nothing listener on first read, so getProgressListener does not return
 * null. Validation before import is fixed to true, and toString reports it that way.
 */
package pl.dormezo.mpp.imports.domain;

import java.util.StringJoiner;

import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.ProgressListener;

public class ImportConfiguration {

    private final String profileCode;

    private final boolean deleteUnused;

    /**
     * Defaults to true; only the four-argument constructor can turn it off.
     */
    private boolean deleteRoot = true;

    private boolean onlyDefinition;

    private boolean multipleVersionsImport;

    private boolean snapshotImport;

    private boolean simpleXml;

    private ProgressListener progressListener;

    /**
     * Instantiates a new Import configuration.
     *
     * @param deleteUnused the delete unused
     * @param profileCode  the profile code
     */
    public ImportConfiguration(boolean deleteUnused, String profileCode) {
        this.deleteUnused = deleteUnused;
        this.profileCode = profileCode;
    }

    /**
     * Instantiates a new Import configuration.
     *
     * @param deleteUnused   the delete unused
     * @param onlyDefinition the only definition
     * @param profileCode    the profile code
     */
    public ImportConfiguration(boolean deleteUnused, boolean onlyDefinition, String profileCode) {
        // Delegates so that deleteRoot keeps its default of true.
        this(deleteUnused, profileCode);
        this.onlyDefinition = onlyDefinition;
    }

    public ImportConfiguration(boolean deleteUnused, boolean onlyDefinition, boolean deleteRoot, String profileCode) {
        this(deleteUnused, profileCode);
        this.onlyDefinition = onlyDefinition;
        this.deleteRoot = deleteRoot;
    }

    /**
     * Add listener.
     *
     * @param progressListener the progress listener
     * @return the import configuration
     */
    public ImportConfiguration withProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * Named like a setter but returns this, so it can be chained after a constructor.
     */
    public ImportConfiguration setSnapshotImport(boolean snapshotImport) {
        this.snapshotImport = snapshotImport;
        return this;
    }

    public ImportConfiguration setSimpleXml(boolean simpleXml) {
        this.simpleXml = simpleXml;
        return this;
    }

    public ProgressListener getProgressListener() {
        // Default listener that does nothing
        if (progressListener == null) {
            // The created default is stored, so later calls get the same instance. toString reads
            // the field directly and shows null until this getter has run once.
            progressListener = new FakeProgressListener();
        }
        return progressListener;
    }

    public ImportConfiguration withMultipleVersionsImport() {
        this.multipleVersionsImport = true;
        return this;
    }

    @Override
    public String toString() {
        // This text is what DomainImportStrategyNotFoundException puts in its message. deleteRoot
        // and simpleXml are not part of it.
        return new StringJoiner(", ", ImportConfiguration.class.getSimpleName() + "[", "]")
                .add("validateBeforeImport=" + true)
                .add("deleteUnused=" + deleteUnused)
                .add("onlyDefinition=" + onlyDefinition)
                .add("multipleVersionsImport=" + multipleVersionsImport)
                .add("progressListener=" + progressListener)
                .add("snapshotImport=" + snapshotImport)
                .add("profileCode='" + profileCode + "'")
                .toString();
    }

    public String getProfileCode() {
        return profileCode;
    }

    public boolean isDeleteUnused() {
        return deleteUnused;
    }

    public boolean isDeleteRoot() {
        return deleteRoot;
    }

    public boolean isOnlyDefinition() {
        return onlyDefinition;
    }

    /**
     * A domain is always validated before it is imported.
     */
    public boolean validateBeforeImport() {
        return true;
    }

    public boolean isMultipleVersionsImport() {
        return multipleVersionsImport;
    }

    public boolean isSnapshotImport() {
        return snapshotImport;
    }

    public boolean isSimpleXml() {
        return simpleXml;
    }
}
