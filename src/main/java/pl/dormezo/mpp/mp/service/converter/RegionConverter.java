/*
 * Converts regions in both directions by passing each item to the shared region mapper. List
 * conversion comes from the base class, which gives an empty list for null.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;

public class RegionConverter extends AbstractModelConverter<Region, RegionDto> {

    @Override
    public RegionDto toDto(Region model) {
        return MappersProvider.REGION_MAPPER.entityToDto(model);
    }

    @Override
    public Region toModel(RegionDto dto) {
        return MappersProvider.REGION_MAPPER.dtoToEntity(dto);
    }
}
