package pl.dormezo.mpp.mp.api.dto;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Common interface for versionable objects (i.e. parameter categories).
 *
 */
public interface Versionable {

	/**
	 * Both arguments are declared non-null; pass a region and a region version.
	 */
	void setRegion(@NotNull RegionDto region);

	void setRegionVersion(@NotNull RegionVersionDto regionVersion);
}
