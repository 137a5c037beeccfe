package pl.dormezo.mpp.ui.authorization.configparams;

import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;

/**
 * Maps configuration parameters to grid rows and back.
 */
interface GridMapper {

    ConfigParamsGridDto toGridDto(ConfigParamsDto dto);

    ConfigParamsDto toModelDto(ConfigParamsGridDto gridDto);
}
