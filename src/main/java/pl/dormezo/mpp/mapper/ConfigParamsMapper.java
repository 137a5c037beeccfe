/*
 * MapStruct interface for converting configuration parameters between the ConfigParams entity and
 * its dto, in both directions.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.Mapper;

import pl.dormezo.mpp.domain.ConfigParams;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;

@Mapper
public interface ConfigParamsMapper {

    ConfigParamsDto toDto(ConfigParams model);

    ConfigParams toModel(ConfigParamsDto dto);
}
