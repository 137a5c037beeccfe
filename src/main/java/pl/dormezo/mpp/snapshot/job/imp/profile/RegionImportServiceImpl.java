/*
 * Spring service that implements RegionImportService by delegation. Import calls go unchanged to
 * RegionImportFacade. Version and deletion calls split the RegionIdentifier into its profile and
 * region codes and pass them to RegionService. It keeps no state of its own besides the two
 * injected collaborators.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.profile.region.RegionImportFacade;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.region.RegionService;

@Service
class RegionImportServiceImpl implements RegionImportService {

    private RegionImportFacade regionImportFacade;
    private RegionService regionService;

    @Autowired
    RegionImportServiceImpl(RegionImportFacade regionImportFacade, RegionService regionService) {
        this.regionImportFacade = regionImportFacade;
        this.regionService = regionService;
    }

    @Override
    public RegionVersionImportResult importRegionVersion(RegionVersionIdentifier identifier, boolean active) {
        return regionImportFacade.importRegionVersion(identifier, active);
    }

    @Override
    public List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> scheduleDtos, boolean findScheduleById) {
        return regionImportFacade.importSchedule(regionIdentifier, scheduleDtos, findScheduleById);
    }

    @Override
    public RegionImportResult importRegion(String profileCode, String regionCode) {
        // Wraps the two codes into a RegionIdentifier with the profile code first, so both
        // importRegion overloads reach the same facade method.
        return regionImportFacade.importRegion(new RegionIdentifier(profileCode, regionCode));
    }

    @Override
    public RegionImportResult importRegion(RegionIdentifier regionIdentifier) {
        return regionImportFacade.importRegion(regionIdentifier);
    }

    @Override
    public void setActiveVersionForRegion(RegionIdentifier regionIdentifier) {
        // The profile code is passed first and the region code second.
        regionService.setActiveVersion(regionIdentifier.getProfileCode(), regionIdentifier.getRegionCode());
    }

    @Override
    public void updateSystemVersionForRegion(RegionIdentifier regionIdentifier) {
        regionService.resetSystemVersion(regionIdentifier.getProfileCode(), regionIdentifier.getRegionCode());
    }

    @Override
    public void deleteRegionByCodeAndProfileCode(RegionIdentifier regionIdentifier) {
        // Unlike the two calls above, deleteRegionBy takes the region code first and the profile
        // code second.
        regionService.deleteRegionBy(regionIdentifier.getRegionCode(), regionIdentifier.getProfileCode());
    }
}
