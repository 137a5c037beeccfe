/*
 * Converts region version schedules through the shared mapper. For lists, it also derives each
 * schedule's end date from the schedule before it.
 */
package pl.dormezo.mpp.mp.service.converter;

import java.util.Date;
import java.util.List;

import pl.dormezo.mpp.domain.region.RegionVersionSchedule;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

public class RegionVersionScheduleConverter extends AbstractModelConverter<RegionVersionSchedule, RegionVersionScheduleDto> {

    @Override
    public RegionVersionScheduleDto toDto(RegionVersionSchedule model) {
        return MappersProvider.REGION_VERSION_SCHEDULE_MAPPER.entityToDto(model);
    }

    @Override
    public RegionVersionSchedule toModel(RegionVersionScheduleDto dto) {
        return MappersProvider.REGION_VERSION_SCHEDULE_MAPPER.dtoToEntity(dto);
    }

    /**
     * Takes schedules sorted newest first; each one is valid until the next one starts, the newest
     * has no end.
     */
    public List<RegionVersionScheduleDto> toDtoWithDate(List<RegionVersionSchedule> models) {
        List<RegionVersionScheduleDto> dtos = toDto(models);
        // For start times T3, T2, T1 given newest first, the DTOs get validTo null, T3 and T2. The
        // input order alone decides this, so an unsorted list gets end dates from whatever entry
        // precedes each one.
        Date validTo = null;
        for (RegionVersionScheduleDto dto : dtos) {
            dto.setValidTo(validTo);
            validTo = dto.getValidFrom();
        }
        return dtos;
    }
}
