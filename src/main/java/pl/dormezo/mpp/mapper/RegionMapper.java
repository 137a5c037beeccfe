/*
 * Declares MapStruct conversions between the Region entity and RegionDto in both directions.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;

@Mapper
public interface RegionMapper {

    @Mappings({
        // initialVersion is left unset, and the nested profile code is flattened into profileCode.
        @Mapping(target = "initialVersion", ignore = true),
        @Mapping(source = "profile.code", target = "profileCode")
    })
    RegionDto entityToDto(Region region);



    @InheritInverseConfiguration
    @Mappings({
        // This reverses the flattening, with a null check on profileCode before it is set into
        // profile.code.
        @Mapping(source = "profileCode", target = "profile.code", nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS),
        @Mapping(target = "archive", ignore = true),
        @Mapping(target = "regionVersions", ignore = true)
    })
    Region dtoToEntity(RegionDto region);
}
