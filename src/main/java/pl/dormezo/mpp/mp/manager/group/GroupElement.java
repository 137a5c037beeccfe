package pl.dormezo.mpp.mp.manager.group;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * An element kept in a {@link CodeGroup}: one version (region version and session) of a code.
 */
public interface GroupElement {

    int getElementId();

    String getElementCode();

    int getElementSid();

    boolean isHead();

    RegionDto getRegion();

    RegionVersionDto getRegionVersion();
}
