/*
 * Converts config params in both directions through the shared mapper. toDto returns null for a
 * null model itself, while toModel hands a null DTO straight to the mapper.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.ConfigParams;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;

public class ConfigParamsConverter extends AbstractModelConverter<ConfigParams, ConfigParamsDto> {

    @Override
    public ConfigParamsDto toDto(ConfigParams model) {
        return model == null ? null : MappersProvider.CONFIG_PARAMS_MAPPER.toDto(model);
    }

    @Override
    public ConfigParams toModel(ConfigParamsDto dto) {
        return MappersProvider.CONFIG_PARAMS_MAPPER.toModel(dto);
    }
}
