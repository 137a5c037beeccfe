package pl.dormezo.mpp.snapshot.job.imp.profile;

import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.nio.file.Path;
import java.util.List;

import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.ProfileConfigurationImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

/**
 * Service that facades the behavior related to import profile and its elements.
 */
public interface SnapshotImportProfileService {

    /**
     * Imports context and fragment files.
     * @param contextPath path to context.
     * @param profileCode profile code connected with context elements.
     * @return object with import result.
     */
    ContextImportResult importContext(Path contextPath, String profileCode);

    /**
     * Imports profile using snapshot configuration elements
     *  @param profileCode profile code.
     * @param comment profile comment.
     * @param elementConfiguration configuration built from user choice.
     */
    ProfileImportResult importProfile(String profileCode, String comment, ElementConfiguration elementConfiguration);
    /**
     * Imports very simplified version of profile that consists only from configuration file.
     *
     * @param profileCode profile code.
     * @param snapshotTomlPath path to profile toml file.
     * @return object with import result.
     */
    ProfileConfigurationImportResult importProfileConfiguration(Path snapshotTomlPath, String profileCode);

    /**
     * Imports region version from snapshot directory.
     *
     * @param regionVersionIdentifier region version identifier.
     * @return object with import result.
     */
    RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionVersionIdentifier, boolean findById);

    /**
     * Imports region version schedule from snapshot directory.
     *
     * @param regionIdentifier region identifier.
     * @param schedule         list of schedule.
     * @return schedule import result list.
     */
    List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionScheduleModel> schedule, boolean findById);

    /**
     * Imports region.
     * @param regionIdentifier - Region identifier
     * @return RegionImportResult.
     */
    RegionImportResult importRegion(RegionIdentifier regionIdentifier);

    /**
     * Sets version to active one.
     *
     * @param regionIdentifier - region identifier.
     */
    void setActiveVersionForRegion(RegionIdentifier regionIdentifier);

    /**
     * Sets region version as the one used in system.
     *
     * @param regionIdentifier - region identifier.
     */
    void updateSystemVersionForRegion(RegionIdentifier regionIdentifier);

    /**
     * Removes an entire region with given regionIdentifier
     *
     * @param regionIdentifier - region identifier.
     */
    void deleteRegionByCodeAndProfileCode(RegionIdentifier regionIdentifier);

}
