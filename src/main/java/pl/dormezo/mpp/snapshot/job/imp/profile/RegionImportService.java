package pl.dormezo.mpp.snapshot.job.imp.profile;

import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.List;

import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

/**
 * Service that facades the behavior related to import region and its version entity.
 */
public interface RegionImportService {

    /**
     * Imports region version from snapshot directory.
     *
     * @param regionVersionIdentifier - region version identifier.
     * @return object with import result.
     */
    RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionVersionIdentifier, boolean active);

    /**
     * Imports region version schedule from snapshot directory.
     *
     * @param regionIdentifier - region identifier.
     * @param schedule         - list of schedule.
     * @return schedule import result list.
     */
    List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> schedule, boolean findScheduleById);

    /**
     * Imports region.
     *
     * @param profileCode - profile code.
     * @param regionCode  - region code.
     * @return RegionImportResult.
     */
    RegionImportResult importRegion(String profileCode, String regionCode);

    /**
     * Imports region.
     * @param regionIdentifier region identifier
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
