/*
 * Builds the runtime Parameter from a ParameterDto, converting each level with MpLevelConverter.
 * The levels are appended to the list the parameter returns from getLevels. The number of input
 * levels is stored separately, alongside the flags and master data.
 */
package pl.dormezo.mpp.mp.service.converter;

import io.oblevik.runtime.engine.core.parameter.Level;
import io.oblevik.runtime.model.Parameter;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

public class ParameterDtoConverter extends AbstractModelConverter<Parameter, ParameterDto> {

    private MpLevelConverter mpLevelConverter = new MpLevelConverter();

    @Override
    public Parameter toModel(ParameterDto dto) {

        Parameter mpParameter = new Parameter();

        mpParameter.setId(dto.getId());
        mpParameter.setName(dto.getName());
        // This list is filled in place; no setter is called for the levels.
        List<Level> levels = mpParameter.getLevels();

        // Levels are added in the order getAllLevels returns them.
        for (ParameterLevelDto levelDto : dto.getAllLevels()) {
            levels.add(mpLevelConverter.toModel(levelDto));
        }

        // For example, two input levels and one output level give three entries in the list and an
        // input level count of 2.
        mpParameter.setInputLevels(dto.getInputLevelCount());
        mpParameter.setNullable(dto.isNullable());
        mpParameter.setDictionary(dto.isDictionary());
        mpParameter.setCacheable(dto.isCacheable());
        mpParameter.setLastUpdate(dto.getLastUpdate());
        // A null region version id leaves the parameter's own value untouched.
        if (dto.getRegionVersionId() != null) {
            mpParameter.setRegionVersionId(dto.getRegionVersionId());
        }
        mpParameter.setSlave(dto.isSlave());
        mpParameter.setMasterName(dto.getMasterName());

        return mpParameter;
    }

}
