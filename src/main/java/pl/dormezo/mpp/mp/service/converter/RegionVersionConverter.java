/*
 * Converts region versions in both directions by passing each item to the shared mapper. A single
 * null item goes to that mapper unchanged, while a null list gives an empty one.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

public class RegionVersionConverter extends AbstractModelConverter<RegionVersion, RegionVersionDto> {

    @Override
    public RegionVersionDto toDto(RegionVersion model) {
        return MappersProvider.REGION_VERSION_MAPPER.entityToDto(model);
    }

    @Override
    public RegionVersion toModel(RegionVersionDto dto) {
        return MappersProvider.REGION_VERSION_MAPPER.dtoToEntity(dto);
    }
}
