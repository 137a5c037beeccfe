/*
 * Reduces an exported output-level dto to the basic OutputLevelDto by copying its six fields into
 * a new object. A null input gives null.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.mp.api.dto.ExpOutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;

public class OuputLevelMapperImpl implements OuputLevelMapper {

    @Override
    public OutputLevelDto toBasicDto(ExpOutputLevelDto dto) {
        if (dto == null) {
            return null;
        }

        // A fresh dto is built on each call, so later changes to the result never reach the source
        // dto.
        OutputLevelDto outputLevelDto = new OutputLevelDto();

        outputLevelDto.setCode(dto.getCode());
        outputLevelDto.setLabel(dto.getLabel());
        outputLevelDto.setType(dto.getType());
        outputLevelDto.setForeignKey(dto.getForeignKey());
        outputLevelDto.setArray(dto.isArray());
        outputLevelDto.setExternal(dto.isExternal());

        return outputLevelDto;
    }
}
