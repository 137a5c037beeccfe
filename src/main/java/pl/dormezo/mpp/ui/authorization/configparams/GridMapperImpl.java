/*
 * Copies configuration parameter values field by field between the model DTO and the editable grid
 * row.
 */
package pl.dormezo.mpp.ui.authorization.configparams;

import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;

class GridMapperImpl implements GridMapper {

    @Override
    public ConfigParamsGridDto toGridDto(ConfigParamsDto dto) {
        // A new row object per call, so mapping the same model twice yields two rows that
        // identity-based holders treat as different.
        ConfigParamsGridDto gridDto = new ConfigParamsGridDto();
        gridDto.setId(dto.getId());
        gridDto.setArea(dto.getArea());
        gridDto.setParamCode(dto.getParamCode());
        gridDto.setParamValue(dto.getParamValue());
        gridDto.setCreatedDate(dto.getCreatedDate());
        gridDto.setModifiedBy(dto.getModifiedBy());
        gridDto.setModifiedDate(dto.getModifiedDate());
        return gridDto;
    }

    /**
     * Only id, area, code and value go back; the created and modified fields stay unset on the
     * model DTO.
     */
    @Override
    public ConfigParamsDto toModelDto(ConfigParamsGridDto gridDto) {
        ConfigParamsDto dto = new ConfigParamsDto();
        dto.setId(gridDto.getId());
        dto.setArea(gridDto.getArea());
        dto.setParamCode(gridDto.getParamCode());
        dto.setParamValue(gridDto.getParamValue());
        return dto;
    }
}
