package pl.dormezo.mpp.snapshot.job.exp.configuration;

import java.nio.file.Path;

/**
 * Writes the configuration file of a snapshot export.
 */
interface ConfigFileWriter {

    /**
     * @return the file written, null when it could not be made
     */
    Path writeConfig(RootConfigModel config, Path snapshotDirectory);
}
