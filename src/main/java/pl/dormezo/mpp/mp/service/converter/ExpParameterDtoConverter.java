/*
 * Converts an ExpParameterDto to a ParameterDto and back through static mappers from
 * MappersProvider. toModel maps the basic fields first, then turns each category name into a
 * TagDto, and maps each input and output level one by one.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.ExpInputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ExpOutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ExpParameterDto;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

public class ExpParameterDtoConverter extends AbstractModelConverter<ParameterDto, ExpParameterDto> {

    @Override
    public ParameterDto toModel(ExpParameterDto dto) {
        ParameterDto model = MappersProvider.EXP_PARAMETER_DTO_MAPPER.toBasicParam(dto);

        // Categories may be null. Each name becomes a TagDto with only its name set, so ["a", "b"]
        // gives two tags named a and b.
        if(dto.getCategories() != null) {
            for(String name : dto.getCategories()) {
                TagDto category = new TagDto();
                category.setName(name);
                model.addCategory(category);
            }
        }

        // Unlike the categories, the level lists are not null-checked. A DTO with null input or
        // output levels throws NullPointerException.
        for(ExpInputLevelDto inputLevelDto : dto.getInputLevels()) {
            InputLevelDto level = MappersProvider.INPUT_LEVEL_MAPPER.toBasicDto(inputLevelDto);
            model.addInputLevel(level);
        }

        for(ExpOutputLevelDto outputLevel : dto.getOutputLevels()) {
            OutputLevelDto level = MappersProvider.OUPUT_LEVEL_MAPPER.toBasicDto(outputLevel);
            model.addOutputLevel(level);
        }

        return model;
    }

    @Override
    public ExpParameterDto toDto(ParameterDto model) {
        // The reverse direction is left entirely to the mapper.
        return MappersProvider.EXP_PARAMETER_DTO_MAPPER.toExpParam(model);
    }
}
