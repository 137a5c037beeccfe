package pl.dormezo.mpp.mp.api.dto;

import java.util.Date;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Element whose last update is watched to keep caches fresh.
 */
public interface Trackable {

    int getId();

    String getCode();

    Date getLastUpdate();

    int getSessionId();

    RegionVersionDto getRegionVersion();
}
