/*
 * Builds a new InputLevelDto from an ExpInputLevelDto by copying nine fields one by one, with no
 * conversion of values.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.mp.api.dto.ExpInputLevelDto;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;

public class InputLevelMapperImpl implements InputLevelMapper {

    @Override
    public InputLevelDto toBasicDto(ExpInputLevelDto dto) {
        // A null source yields null rather than an empty InputLevelDto, so callers must handle a
        // null result.
        if (dto == null) {
            return null;
        }

        InputLevelDto inputLevelDto = new InputLevelDto();

        inputLevelDto.setCode(dto.getCode());
        inputLevelDto.setLabel(dto.getLabel());
        inputLevelDto.setType(dto.getType());
        inputLevelDto.setForeignKey(dto.getForeignKey());
        inputLevelDto.setMatcher(dto.getMatcher());
        inputLevelDto.setLevelCreator(dto.getLevelCreator());
        inputLevelDto.setProperty(dto.getProperty());
        inputLevelDto.setReverseMatcher(dto.isReverseMatcher());
        inputLevelDto.setUnion(dto.isUnion());

        return inputLevelDto;
    }
}
