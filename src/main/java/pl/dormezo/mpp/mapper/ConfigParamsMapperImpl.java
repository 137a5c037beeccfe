/*
 * Implements the ConfigParams mapper by building a new target object on each call and copying the
 * fields one by one. A null source gives null in both directions.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.ConfigParams;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;

/**
 * Copies id, area, paramCode and paramValue both ways; the dates and modifiedBy only to the dto, since the
 * entity and the service set them.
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
        // These three fields go one way only. toModel does not read them back, so a dto turned
        // into a model leaves them as the no-argument ConfigParams constructor sets them.
        configParamsDto.setCreatedDate( model.getCreatedDate() );
        configParamsDto.setModifiedBy( model.getModifiedBy() );
        configParamsDto.setModifiedDate( model.getModifiedDate() );

        return configParamsDto;
    }

    @Override
    public ConfigParams toModel(ConfigParamsDto dto) {
        if ( dto == null ) {
            return null;
        }

        // A new entity is built on every call. Only the four copied fields are set on it, so the
        // caller must supply anything else the entity needs.
        ConfigParams configParams = new ConfigParams();

        configParams.setId( dto.getId() );
        configParams.setArea( dto.getArea() );
        configParams.setParamCode( dto.getParamCode() );
        configParams.setParamValue( dto.getParamValue() );

        return configParams;
    }
}
