package pl.dormezo.mpp.snapshot.job.imp.configuration;

import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.job.exp.configuration.RootConfigModel;

/**
 * Reads the configuration file of a snapshot.
 */
public interface ConfigFileReader {

    /**
     * @return the configuration read, null when the file could not be read
     */
    RootConfigModel readConfigFile(Path pathToConfig);
}
