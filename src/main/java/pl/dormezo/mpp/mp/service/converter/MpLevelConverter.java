/*
 * Builds the runtime ParameterLevel from a ParameterLevelDto; only the DTO-to-model direction is
 * defined. Every level gets the code and type. The DTO's runtime class then decides whether the
 * input matching settings or the output array flag are filled.
 */
package pl.dormezo.mpp.mp.service.converter;

import io.oblevik.runtime.engine.core.parameter.MatchMode;
import io.oblevik.runtime.model.ParameterLevel;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

public class MpLevelConverter extends AbstractModelConverter<ParameterLevel, ParameterLevelDto> {

    @Override
    public ParameterLevel toModel(ParameterLevelDto dto) {

        ParameterLevel parameterLevel = new ParameterLevel();
        // The DTO's code becomes the runtime level's name.
        parameterLevel.setName(dto.getCode());
        parameterLevel.setType(dto.getType());

        // Any DTO that is not an InputLevelDto is cast to OutputLevelDto, so any other subclass
        // throws ClassCastException.
        if (dto instanceof InputLevelDto) {
            InputLevelDto inputLevel = (InputLevelDto) dto;
            parameterLevel.setLevelCreator(inputLevel.getLevelCreator());
            parameterLevel.setMatcher(inputLevel.getMatcher());
            parameterLevel.setReverseMatcher(inputLevel.isReverseMatcher());
            // A true union flag selects UNION match mode; false selects STANDARD.
            parameterLevel.setMatchMode(inputLevel.isUnion() ? MatchMode.UNION : MatchMode.STANDARD);
        } else {
            parameterLevel.setArray(((OutputLevelDto) dto).isArray());
        }

        return parameterLevel;
    }
}
