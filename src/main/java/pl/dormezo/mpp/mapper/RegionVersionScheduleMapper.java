/*
 * Declares a two-way conversion between a region version schedule entity and its dto.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.region.RegionVersionSchedule;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

public interface RegionVersionScheduleMapper {

    RegionVersionScheduleDto entityToDto(RegionVersionSchedule entity);

    RegionVersionSchedule dtoToEntity(RegionVersionScheduleDto dto);
}
