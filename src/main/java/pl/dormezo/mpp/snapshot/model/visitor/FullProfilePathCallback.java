/*
 * Writes the full on-disk content for a profile, each of its regions and each region version as a
 * visitor reaches them, using paths already chosen by the caller. At the profile level it writes a
 * pretty-printed context definition and then the configuration as JSON. At the region level it
 * writes an info file holding the description and a CSV schedule. At the version level it writes
 * the version's description straight into the path it receives. The only state shared across calls
 * is the static TOML-backed converter used for description files.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import com.google.common.base.Strings;
import com.univocity.parsers.csv.CsvWriter;

import io.oblevik.persistence.config.DefinitionPrinter;
import io.oblevik.persistence.model.def.BundleDef;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.PathUtils;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;
import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;
import io.oblevik.runtime.helper.snapshot.CsvUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import pl.dormezo.mpp.snapshot.model.ProfileConfigurationModel;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;
import pl.dormezo.mpp.snapshot.util.JsonFileUtil;

public class FullProfilePathCallback extends ProfilePathCallbackAdapter {
    public static final String REGION_INFO_FILE_TEMPLATE = "%s.info";
    private static final String REGION_SCHEDULE_FILE_TEMPLATE = "schedule_%s.csv";
    private static final String SCHEDULE_COMMENT_FORMAT = "schedule for %s";
    private static final String CONTEXT_FILENAME = "context.def";
    public static final String DESCRIPTION = "description";
    /**
     * Static and shared by every instance; it serializes a plain Map through the TOML parser and
     * is used only by writeDescription.
     */
    private static final SnapshotModelConverter<Map> converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), Map.class);

    @Override
    public void onProfile(Path path, ProfileModel profile) throws IOException {

        // The context file is handled before the configuration, so an IOException from it stops
        // the configuration from being written.
        writeContextDef(path, profile);
        writeProfileConfig(path, profile);
    }

    private void writeProfileConfig(Path path, ProfileModel profile) throws IOException {
        Path configPath = PathUtils.createFile(path.resolve(SnapshotPath.PROFILE_CONFIG.getPath()));
        ProfileConfigurationModel config = profile.getConfiguration();
        // JsonFileUtil.writeToFile writes nothing when the configuration is null.
        JsonFileUtil.writeToFile(config, configPath);
    }

    private void writeContextDef(Path path, ProfileModel profile) throws IOException {
        // PathUtils.createFile runs before the null check, so whatever it does to the path happens
        // even when the profile has no context definition.
        Path contextPath = PathUtils.createFile(path.resolve(CONTEXT_FILENAME));
        BundleDef contextDefinition = profile.getContextDefinition();
        if (contextDefinition != null) {
            writeContextDefinition(contextPath, contextDefinition);
        }
    }

    @Override
    public void onRegion(Path path, ProfileModel profile, RegionModel region) throws IOException {
        createRegionInfo(path, region);
        createRegionSchedule(path, region);
    }

    @Override
    public void onVersion(Path path, ProfileModel profile, RegionModel region, RegionVersionModel version) throws IOException {
        // The given path is treated as the target file itself, not as a directory to resolve a
        // file name under.
        writeDescription(path, version.getDescription());
    }

    private void createRegionInfo(Path path, RegionModel regionModel) throws IOException {
        // The display name is used verbatim in the file name, e.g. a region named "north" gives
        // "north.info" under the region path.
        Path regionInfo = Paths.get(String.format(REGION_INFO_FILE_TEMPLATE, regionModel.getDisplayName()));
        Path regionInfoPath = PathUtils.createFile(path.resolve(regionInfo));
        writeDescription(regionInfoPath, regionModel.getDescription());
    }

    private static void writeDescription(Path path, String description) throws IOException {
        // Map.of rejects null values, so a missing description becomes an empty string and the
        // "description" key is always written.
        converter.write(path, Map.of(DESCRIPTION, Strings.nullToEmpty(description)));
    }

    private void createRegionSchedule(Path path, RegionModel regionModel) throws IOException {
        Path regionSchedule = Paths.get(String.format(REGION_SCHEDULE_FILE_TEMPLATE, regionModel.getDisplayName()));
        Path schedulePath = PathUtils.createFile(path.resolve(regionSchedule));
        writeScheduleCsv(schedulePath, regionModel);
    }

    private void writeScheduleCsv(Path csvPath, RegionModel regionModel) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(csvPath, StandardCharsets.UTF_8)) {
            CsvWriter csvWriter = CsvUtils.getCsvWriter(writer, RegionScheduleModel.class);
            // Output order is a comment row naming the region, then the header row taken from
            // RegionScheduleModel, then one row per schedule.
            csvWriter.commentRow(String.format(SCHEDULE_COMMENT_FORMAT, regionModel.getDisplayName()));
            csvWriter.writeHeaders();
            csvWriter.processRecords(regionModel.getSchedules());
            // Closing the CSV writer explicitly flushes its rows; the try block then closes the
            // BufferedWriter, which tolerates a second close.
            csvWriter.close();
        }
    }

    private void writeContextDefinition(Path contextPath, BundleDef def) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(contextPath, StandardCharsets.UTF_8)) {
            String contextDef = DefinitionPrinter.prettyPrinter(def).print();
            writer.write(contextDef);
            // Ends the printed definition with a line separator.
            writer.newLine();
        }
    }
}
