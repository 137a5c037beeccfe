/*
 * Collects the settings for importing one snapshot zip: the file path, an optional progress
 * listener, autocommit and config-file switches, optional ConfigOverwritten overrides, and
 * per-element ElementConfiguration entries. Callers register element settings through
 * withConfiguration, which returns the same instance for chaining. Reads then go through either
 * getConfiguration, which falls back to built-in defaults, or findConfigurationFor, which reports
 * only explicit entries. The object is mutable and not synchronized, so it should be fully set up
 * before an import reads it.
 */
package pl.dormezo.mpp.snapshot.configuration.imp;

import javax.annotation.Nullable;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import pl.dormezo.mpp.imports.SnapshotProgressListener;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanOverrideImportConfigurationItem;

public class ImportConfiguration {
    private final Path snapshotZipFilePath;
    private SnapshotProgressListener progressListener;

    private boolean autocommitEnabled;
    private boolean considerConfigFile;

    @Nullable
    private ConfigOverwritten configOverwritten;

    /**
     * Keyed by the enum, so iteration follows declaration order, and a second put for the same
     * element replaces the first.
     */
    private Map<SnapshotElement, ElementConfiguration> elementToConfigurationMapping = new EnumMap<>(SnapshotElement.class);

    /**
     * With this constructor the listener stays null, so findProgressListener returns empty.
     */
    public ImportConfiguration(Path snapshotZipFilePath) {
        this.snapshotZipFilePath = snapshotZipFilePath;
    }

    public ImportConfiguration(Path snapshotZipFilePath, SnapshotProgressListener snapshotProgressListener) {
        this.snapshotZipFilePath = snapshotZipFilePath;
        this.progressListener = snapshotProgressListener;
    }


    /**
     * Only considerConfigFile is switched on here, while autocommit stays false, no listener is
     * attached and no overrides are set.
     */
    public static ImportConfiguration createDefaultImportConfiguration(Path snapshotZipFilePath) {
        ImportConfiguration importConfiguration = new ImportConfiguration(snapshotZipFilePath);
        importConfiguration.setConsiderConfigFile(true);
        return importConfiguration;
    }

    /**
     * containsKey is used instead of a null check, so an element explicitly mapped to null returns
     * null instead of its default. For example, TAG with no entry gets a new default config, but
     * TAG mapped to null gets null.
     */
    public ElementConfiguration getConfiguration(SnapshotElement element) {
        return elementToConfigurationMapping.containsKey(element) ? elementToConfigurationMapping.get(element) : getDefaultConfiguration(element);
    }

    /**
     * Applies no defaults, so TAG without an explicit entry gives an empty Optional here even
     * though getConfiguration would return a default.
     */
    public Optional<ElementConfiguration> findConfigurationFor(SnapshotElement element) {
        return Optional.ofNullable(elementToConfigurationMapping.get(element));
    }

    /**
     * Every element except TAG falls to the default branch and yields null, so getConfiguration
     * can return null for unmapped elements.
     */
    private ElementConfiguration getDefaultConfiguration(SnapshotElement element) {
        return switch (element) {
            case TAG -> buildDefaultTagConfig();
            default -> null;
        };
    }

    /**
     * A new instance is built on each call, so a caller that modifies the returned default does
     * not affect later lookups.
     */
    private ElementConfiguration buildDefaultTagConfig() {
        ElementConfiguration elementConfiguration = new ElementConfiguration();
        elementConfiguration.addSingleConfigurationItem(new CanOverrideImportConfigurationItem(true));
        return elementConfiguration;
    }

    public Optional<SnapshotProgressListener> findProgressListener() {
        return Optional.ofNullable(this.progressListener);
    }

    /**
     * Stores the given object itself, so later changes to it by the caller show up in this
     * configuration.
     */
    public ImportConfiguration withConfiguration(SnapshotElement element, ElementConfiguration configuration) {
        elementToConfigurationMapping.put(element, configuration);
        return this;
    }

    @Override
    public String toString() {
        return "ImportConfiguration(snapshotZipFilePath=" + this.getSnapshotZipFilePath() + ", progressListener=" + this.progressListener + ", autocommitEnabled=" + this.isAutocommitEnabled() + ", considerConfigFile=" + this.isConsiderConfigFile() + ", configOverwritten=" + this.getConfigOverwritten() + ", elementToConfigurationMapping=" + this.elementToConfigurationMapping + ")";
    }

    public Path getSnapshotZipFilePath() {
        return this.snapshotZipFilePath;
    }

    public boolean isAutocommitEnabled() {
        return this.autocommitEnabled;
    }

    public void setAutocommitEnabled(boolean autocommitEnabled) {
        this.autocommitEnabled = autocommitEnabled;
    }

    public boolean isConsiderConfigFile() {
        return this.considerConfigFile;
    }

    public void setConsiderConfigFile(boolean considerConfigFile) {
        this.considerConfigFile = considerConfigFile;
    }

    public @Nullable ConfigOverwritten getConfigOverwritten() {
        return this.configOverwritten;
    }

    public void setConfigOverwritten(@Nullable ConfigOverwritten configOverwritten) {
        this.configOverwritten = configOverwritten;
    }
}
