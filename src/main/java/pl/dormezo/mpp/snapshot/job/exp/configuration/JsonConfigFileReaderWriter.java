/*
 * Writes a RootConfigModel as JSON to the common config path inside a snapshot directory and reads
 * such a file back, with one shared ObjectMapper. Both methods log an IOException and return null
 * instead of throwing, so callers must check for null.
 */
package pl.dormezo.mpp.snapshot.job.exp.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.snapshot.job.imp.configuration.ConfigFileReader;

@Service
class JsonConfigFileReaderWriter implements ConfigFileWriter, ConfigFileReader {
    private static final Logger log = LoggerFactory.getLogger(JsonConfigFileReaderWriter.class);
    /**
     * Registers any Jackson modules found on the classpath and is reused for every read and write.
     */
    private final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();

    @Override
    public Path writeConfig(RootConfigModel config, Path snapshotDirectory) {
        // Stays null if createFile fails, and then null is returned. If only the write fails, null
        // is returned as well.
        Path pathToConfig = null;

        try {
            // createFile throws FileAlreadyExistsException if the config is already there, so a
            // directory gets one config. The snapshot directory must already exist.
            pathToConfig = Files.createFile(snapshotDirectory.resolve(SnapshotPath.COMMON_CONFIG.getPath()));
            log.debug("Start writing content {} to file {}", config, pathToConfig);
            mapper.writeValue(pathToConfig.toFile(), config);
            log.debug("Finished writing content {} to file {}", config, pathToConfig);
        } catch (IOException e) {
            log.error(String.format("Error during file create for: %s", pathToConfig), e);
            pathToConfig = null;
        }

        return pathToConfig;
    }

    @Override
    public RootConfigModel readConfigFile(Path pathToConfig) {
        try (InputStream inputStream = Files.newInputStream(pathToConfig)) {
            // A missing or unreadable file and malformed JSON all end in the catch below.
            return mapper.readValue(inputStream, RootConfigModel.class);
        } catch (IOException e) {
            log.error(String.format("Error during file reading for: %s", pathToConfig), e);
        }
        return null;
    }
}
