/*
 * Resolves a region code within a profile, then a version number within that region, through a
 * RegionService, and attaches both to a versionable element. setRegion must find the region before
 * the version, because the version lookup takes the region's id. Either miss throws before
 * anything is set on the element.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.function.Supplier;

import pl.dormezo.mpp.exception.region.RegionNotFoundException;
import pl.dormezo.mpp.exception.region.RegionVersionNotFoundException;
import pl.dormezo.mpp.mp.api.dto.Versionable;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;

/**
 * Turns a missing region or version into an exception, so callers never receive null from these
 * lookups.
 */
class RegionHelperImpl implements RegionHelper {

	private final RegionService regionService;

	@Override
	public RegionDto getRegionDto(String regionCode, String profileCode) {
		RegionDto region = regionService.getByCode(regionCode, profileCode);
		if (region == null) {
			throw new RegionNotFoundException(regionCode, profileCode, "region:" + regionCode + " for profile:" + profileCode + " not found");
		}
		return region;
	}

	@Override
	public RegionVersionDto getRegionVersionDto(String regionCode, String profileCode, String versionNumber, int regionId) {
		// The version is found only by region id and number. The codes serve only the error
		// message.
		RegionVersionDto version = regionService.findVersionBy(regionId, versionNumber);
		if (version == null) {
			throw new RegionVersionNotFoundException(regionCode, versionNumber, profileCode,
					"version:" + versionNumber + " for region:" + regionCode + " in profile:" + profileCode + " not found");
		}
		return version;
	}

	@Override
	public void setRegion(ParFunRegionInfoModel regionInfo, Supplier<? extends Versionable> element) {
		RegionDto region = getRegionDto(regionInfo.getRegionCode(), regionInfo.getProfileCode());
		// The region id comes from the lookup above, so the version is sought within that region
		// only; a missing region has already thrown.
		RegionVersionDto version = getRegionVersionDto(regionInfo.getRegionCode(), regionInfo.getProfileCode(), regionInfo.getVersionNumber(), region.getId());
		// The supplier is called once per setter, so both setters reach one object only if it
		// returns the same instance each time.
		element.get().setRegion(region);
		element.get().setRegionVersion(version);
	}

	public RegionHelperImpl(RegionService regionService) {
		this.regionService = regionService;
	}
}
