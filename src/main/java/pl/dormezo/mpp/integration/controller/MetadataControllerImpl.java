/*
 * REST controller serving metadata to API clients: profile codes, regions with their versions and
 * active version for each profile, and functions of the current profile. Each endpoint logs the
 * caller, builds its response from the private helpers and returns HTTP 200. Regions depend on the
 * profile list, so all() reads profiles once and reuses them for regions, while functions are read
 * only for the profile of the logged-in user. No state is kept between calls besides the injected
 * services.
 */
package pl.dormezo.mpp.integration.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.metadata.HyperonApiFunctionDto;
import pl.dormezo.mpp.integration.model.metadata.HyperonApiGetFunctionsResponse;
import pl.dormezo.mpp.integration.model.metadata.HyperonApiGetMetadataResponse;
import pl.dormezo.mpp.integration.model.metadata.HyperonApiGetProfilesResponse;
import pl.dormezo.mpp.integration.model.metadata.HyperonApiGetRegionsResponse;
import pl.dormezo.mpp.integration.model.metadata.HyperonApiRegionDto;
import pl.dormezo.mpp.integration.model.metadata.HyperonApiVersionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.helper.FunctionChecksumHelper;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;

/**
 * Profiles and regions of every profile; functions as the current user sees them in the current
 * profile.
 */
@Slf4j
@RestController
public class MetadataControllerImpl implements MetadataController {

    /**
     * Source of all profile codes; read on every call, nothing cached here.
     */
    private final DomainProfileService profileService;
    private final RegionService regionService;
    /**
     * Gives the active version of a region for a user and profile.
     */
    private final VersionCacheManager versionCacheManager;
    /**
     * Supplies the function view of one profile.
     */
    private final PerspectiveProvider perspectiveProvider;

    /**
     * Constructor injection; Spring passes the four beans.
     */
    public MetadataControllerImpl(DomainProfileService profileService, RegionService regionService,
                                  VersionCacheManager versionCacheManager, PerspectiveProvider perspectiveProvider) {
        this.profileService = profileService;
        this.regionService = regionService;
        this.versionCacheManager = versionCacheManager;
        this.perspectiveProvider = perspectiveProvider;
    }

    @Override
    public ResponseEntity<HyperonApiGetProfilesResponse> profiles() {
        log.debug("API call: metadata#profiles, currentUser:{}", LoginHelper.getCurrentUserName());
        return ResponseEntity.ok(new HyperonApiGetProfilesResponse(getProfiles()));
    }

    /**
     * Fetches the profiles first because regions are listed per profile.
     */
    @Override
    public ResponseEntity<HyperonApiGetRegionsResponse> regions() {
        log.debug("API call: metadata#regions, currentUser:{}", LoginHelper.getCurrentUserName());
        return ResponseEntity.ok(new HyperonApiGetRegionsResponse(getRegions(getProfiles())));
    }

    @Override
    public ResponseEntity<HyperonApiGetFunctionsResponse> functions() {
        log.debug("API call: metadata#functions, currentUser:{}", LoginHelper.getCurrentUserName());
        return ResponseEntity.ok(new HyperonApiGetFunctionsResponse(getFunctions()));
    }

    /**
     * Profiles are read once and passed to getRegions, so both parts of the response come from the
     * same list.
     */
    @Override
    public ResponseEntity<HyperonApiGetMetadataResponse> all() {
        log.debug("API call: metadata#all, currentUser:{}", LoginHelper.getCurrentUserName());
        List<String> profiles = getProfiles();
        return ResponseEntity.ok(new HyperonApiGetMetadataResponse(profiles, getRegions(profiles), getFunctions()));
    }

    /**
     * Copies into a new ArrayList so any collection type the service returns becomes a list the
     * response can own.
     */
    private List<String> getProfiles() {
        return new ArrayList<>(profileService.getAllProfilesCodes());
    }

    /**
     * Builds one DTO per region per profile; a region listed under two profiles appears twice,
     * each tagged with its profile.
     */
    private List<HyperonApiRegionDto> getRegions(List<String> profiles) {
        List<HyperonApiRegionDto> regions = new ArrayList<>();
        for (String profile : profiles) {
            // For example, 2 profiles with 3 regions each give 6 DTOs, 2 calls here and 12 further
            // calls for versions and active versions.
            for (RegionDto region : regionService.getAllRegionsForCurrentProfile(profile)) {
                HyperonApiRegionDto dto = new HyperonApiRegionDto(region.getId(), region.getCode());
                dto.setProfile(profile);
                // All versions of the region, in the order the service returns them, are added to
                // the DTO.
                regionService.getRegionVersion(region.getId()).forEach(v -> dto.addVersion(
                        new HyperonApiVersionDto(v.getId(), v.getNumber(), v.getDescription())));
                // Resolved for the current user and this profile; an empty Optional leaves the
                // active version null.
                dto.setActiveVersion(versionCacheManager
                        .getActiveVersion(region.getCode(), LoginHelper.getCurrentUserName(), profile).orElse(null));
                regions.add(dto);
            }
        }
        return regions;
    }

    /**
     * Unlike regions, only the profile of the logged-in user is covered.
     */
    private List<HyperonApiFunctionDto> getFunctions() {
        return perspectiveProvider.getFunctionView(LoginHelper.getCurrentProfileCode()).stream()
                .map(this::toFunctionDto).collect(Collectors.toList());
    }

    /**
     * Copies the fields the API exposes and adds a checksum computed from the whole function.
     */
    private HyperonApiFunctionDto toFunctionDto(FunctionDto function) {
        HyperonApiFunctionDto dto = new HyperonApiFunctionDto();
        dto.setId(function.getId());
        dto.setCode(function.getCode());
        dto.setType(function.getType());
        // A function without a region gets a null region id.
        dto.setRegionId(function.getRegion() != null ? function.getRegion().getId() : null);
        dto.setVersion(function.getRegionVersionNumber());
        dto.setChecksum(FunctionChecksumHelper.checksum(function));
        return dto;
    }
}
