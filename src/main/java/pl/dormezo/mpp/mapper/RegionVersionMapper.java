/*
 * Declares conversions between region versions and their dtos, for a single element and for a
 * whole list.
 */
package pl.dormezo.mpp.mapper;

import java.util.List;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

public interface RegionVersionMapper {

    List<RegionVersionDto> entitiesToDtos(List<RegionVersion> entity);

    RegionVersionDto entityToDto(RegionVersion entity);

    RegionVersion dtoToEntity(RegionVersionDto dto);
}
