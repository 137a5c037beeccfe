/*
 * Converts domain parameter levels between entity and DTO forms. Input and output levels each have
 * their own typed methods, and the two directions each share a common fill helper. toDto
 * dispatches on the level's type enum. The package-private toInputLevel and toOutputLevel handle
 * the reverse direction, as used by ParameterConverter.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.mp.InputLevel;
import pl.dormezo.mpp.domain.mp.OutputLevel;
import pl.dormezo.mpp.domain.mp.ParameterLevel;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

public class ParameterLevelConverter extends AbstractModelConverter<ParameterLevel, ParameterLevelDto> {

    @Override
    public ParameterLevelDto toDto(ParameterLevel model) {
        // Dispatch uses getLevelType, not instanceof. The cast fails if the enum and the actual
        // class disagree.
        if (model.getLevelType() == ParameterLevel.Type.INPUT) {
            return toInputLevelDto((InputLevel) model);
        } else if (model.getLevelType() == ParameterLevel.Type.OUTPUT) {
            return toOutputLevelDto((OutputLevel) model);
        }
        // Reached for any type other than INPUT or OUTPUT, including null.
        throw new RuntimeException(String.format("Unexpected ParameterLevel subclass: %s", model.getClass()));
    }

    public InputLevelDto toInputLevelDto(InputLevel model) {

        InputLevelDto dto = new InputLevelDto();
        fillLevelDtoFromModel(dto, model);

        dto.setLevelCreator(model.getLevelCreator());
        dto.setMatcher(model.getMatcher());
        dto.setReverseMatcher(model.isReverseMatcher());
        dto.setProperty(model.getProperty());
        dto.setUnion(model.isUnion());

        return dto;
    }

    public OutputLevelDto toOutputLevelDto(OutputLevel model) {

        OutputLevelDto dto = new OutputLevelDto();
        fillLevelDtoFromModel(dto, model);
        dto.setArray(model.isArray());
        dto.setExternal(model.isExternal());

        return dto;
    }

    private void fillLevelDtoFromModel(ParameterLevelDto dto, ParameterLevel model) {
        dto.setId(model.getId());
        dto.setCode(model.getCode());
        dto.setLabel(model.getLabel());
        dto.setForeignKey(model.getForeignKey());
        dto.setType(model.getType());
        // The entity's order number becomes the DTO's index.
        dto.setIndex(model.getOrderNo());
    }

    InputLevel toInputLevel(InputLevelDto dto) {

        InputLevel model = new InputLevel();
        fillLevelModelFromDto(model, dto);
        model.setMatcher(dto.getMatcher());
        model.setReverseMatcher(dto.isReverseMatcher());
        model.setLevelCreator(dto.getLevelCreator());
        model.setProperty(dto.getProperty());
        model.setUnion(dto.isUnion());

        return model;
    }

    OutputLevel toOutputLevel(OutputLevelDto dto) {

        OutputLevel model = new OutputLevel();
        fillLevelModelFromDto(model, dto);
        model.setArray(dto.isArray());
        model.setExternal(dto.isExternal());

        return model;
    }

    /**
     * Neither the id nor the order number is copied, so new level entities have neither.
     * ParameterConverter calls setupLevelOrdering after adding them.
     */
    private void fillLevelModelFromDto(ParameterLevel model, ParameterLevelDto dto) {
        model.setCode(dto.getCode());
        model.setLabel(dto.getLabel());
        model.setForeignKey(dto.getForeignKey());
        model.setType(dto.getType());
    }

}
