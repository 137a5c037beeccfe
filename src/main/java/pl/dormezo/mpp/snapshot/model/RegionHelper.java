/*
 * Contract for looking up region data and versions by region and profile code, and for applying
 * region info to a versionable element.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.function.Supplier;

import pl.dormezo.mpp.mp.api.dto.Versionable;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

public interface RegionHelper {

	RegionDto getRegionDto(String regionCode, String profileCode);

	RegionVersionDto getRegionVersionDto(String regionCode, String profileCode, String versionNumber, int regionId);

	/**
	 * The element arrives as a Supplier, so implementations choose when to obtain it.
	 */
	void setRegion(ParFunRegionInfoModel regionInfo, Supplier<? extends Versionable> element);

}
