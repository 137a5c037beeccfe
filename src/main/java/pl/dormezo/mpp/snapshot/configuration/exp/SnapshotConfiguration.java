/*
 * Maps each selected snapshot element to its ElementConfiguration and fixes a working directory
 * under the temporary export path at construction. The map is an EnumMap, so getElements and
 * toString walk elements in enum declaration order, not in the order they were added.
 * addConfiguration returns this so calls can be chained.
 */
package pl.dormezo.mpp.snapshot.configuration.exp;

import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.TmpDirResolver;

/**
 * User choice configuration. Used to configure element to export, and for every element some
 * basic configuration items like export from session, filter repository by selected profiles etc.
 */
@Slf4j
public class SnapshotConfiguration {
    public static final Path SNAPSHOT_EXPORT_TMP_PATH = TmpDirResolver.TMP_DIR.resolve("snapshot").resolve("export");

    private final Path workingDirectoryPath;
    private final Map<SnapshotElement, ElementConfiguration> elementToConfigurationMapping =
            new EnumMap<>(SnapshotElement.class);

    public SnapshotConfiguration() {
        workingDirectoryPath = createWorkingDirectoryPath();
    }

    public static Path createWorkingDirectoryPath() {
        // The directory name is the current epoch millisecond count, so a clock value of 1000
        // gives SNAPSHOT_EXPORT_TMP_PATH/1000. Configurations created within the same millisecond
        // get the same path.
        return SNAPSHOT_EXPORT_TMP_PATH.resolve(String.valueOf(System.currentTimeMillis()));
    }

    public SnapshotConfiguration addConfiguration(SnapshotElement element, ElementConfiguration configuration) {
        log.debug("adding to configuration element {} with configuration:{}", element, configuration);
        // putIfAbsent keeps the first configuration given for an element; a later call for that
        // element is ignored rather than merged or replaced.
        elementToConfigurationMapping.putIfAbsent(element, configuration);
        return this;
    }

    public ElementConfiguration getConfiguration(SnapshotElement element) {
        return elementToConfigurationMapping.get(element);
    }

    public Collection<SnapshotElement> getElements() {
        // Returns the map's live key set, which reflects later additions, and removing from it
        // removes the element's configuration.
        return elementToConfigurationMapping.keySet();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SnapshotConfiguration{");
        // Every entry, including the last, is followed by a line separator before the closing
        // brace.
        for (final Map.Entry<SnapshotElement, ElementConfiguration> entry : elementToConfigurationMapping.entrySet()) {
            sb.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue())
                    .append(System.lineSeparator());
        }
        sb.append("}");
        return sb.toString();
    }

    public Path getWorkingDirectoryPath() {
        return workingDirectoryPath;
    }
}
