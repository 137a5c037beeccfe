package pl.dormezo.mpp.imports.region;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

/**
 * Component for processing data for single region from imported file.
 */
public interface MassRegionImportService {

    /**
     * Verifies if user can import and write given profile.
     * @param profile specifies profile
     * @return true or false
     */
    boolean hasNoImportAndWriteRights(String profile);

    /**
     * Creates new region or update existing one with given data.
     * @param region data used to update region
     * @param overwrite if existing region should be overwritten
     * @return region id
     */
    int importRegion(RegionDto region, boolean overwrite);

    /**
     * Creates new version or updates existing one for region.
     * @param version version to import
     * @param overwrite if existing version should be overwritten
     * @return region version id
     */
    Integer importRegionVersion(RegionVersionDto version, boolean overwrite);

    /**
     * Imports schedule for region.
     * @param scheduleDto new schedule attributes
     */
    void importSchedule(RegionVersionScheduleDto scheduleDto);
}
