/*
 * Spring service that passes region, version and schedule imports straight to RegionService and
 * reports profile write rights as an inverted flag for the mass region processor.
 */
package pl.dormezo.mpp.imports.region;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.region.RegionService;

@Slf4j
@Service
public class MassRegionImportServiceImpl implements MassRegionImportService {

    private final RegionService regionService;
    private final AccessByProfileService accessService;

    public MassRegionImportServiceImpl(RegionService regionService, AccessByProfileService accessService) {
        this.regionService = regionService;
        this.accessService = accessService;
    }

    /**
     * The result is the negation of isWriteRight, so true means the profile lacks write rights and
     * the region row must be refused.
     */
    @Override
    public boolean hasNoImportAndWriteRights(String profile) {
        log.debug("checking for rights in profile:{}", profile);
        boolean containsRights = accessService.isWriteRight(profile);
        log.debug("contains necessary rights:{}", containsRights);
        return !containsRights;
    }

    /**
     * The override flag is passed through unchanged, and RegionService's id is returned as-is.
     */
    @Override
    public int importRegion(RegionDto region, boolean overrideIfExists) {
        return regionService.importRegion(region, overrideIfExists);
    }

    /**
     * The boxed id is returned as-is; MassRegionProcessor turns a null into an empty OptionalInt.
     */
    @Override
    public Integer importRegionVersion(RegionVersionDto version, boolean overrideIfExists) {
        return regionService.importRegionVersion(version, overrideIfExists);
    }

    @Override
    public void importSchedule(RegionVersionScheduleDto schedule) {
        regionService.saveSchedule(schedule);
    }
}
