package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.ConfigParams;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;

/**
 * Copies id, area, paramCode and paramValue; createdDate and modifiedBy stay on the entity side.
 */
public class ConfigParamsMapperImpl implements ConfigParamsMapper {

    @Override
    public ConfigParamsDto toDto(ConfigParams model) {
        if ( model == null ) {
            return null;
        }

        ConfigParamsDto configParamsDto = new ConfigParamsDto();

        configParamsDto.setId( model.getId() );
        configParamsDto.setArea( model.getArea() );
        configParamsDto.setParamCode( model.getParamCode() );
        configParamsDto.setParamValue( model.getParamValue() );

        return configParamsDto;
    }

    @Override
    public ConfigParams toModel(ConfigParamsDto dto) {
        if ( dto == null ) {
            return null;
        }

        ConfigParams configParams = new ConfigParams();

        configParams.setId( dto.getId() );
        configParams.setArea( dto.getArea() );
        configParams.setParamCode( dto.getParamCode() );
        configParams.setParamValue( dto.getParamValue() );

        return configParams;
    }
}
