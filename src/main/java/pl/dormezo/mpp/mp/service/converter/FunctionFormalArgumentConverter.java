/*
 * Converts function formal arguments in both directions and is shared through one static instance.
 * The converter has no fields, so that instance carries no state between calls.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.mp.functions.FunctionFormalArgument;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;

public class FunctionFormalArgumentConverter extends AbstractModelConverter<FunctionFormalArgument, FunctionFormalArgumentDto> {

    private static final FunctionFormalArgumentConverter INSTANCE = new FunctionFormalArgumentConverter();

    public static FunctionFormalArgumentConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public FunctionFormalArgumentDto toDto(FunctionFormalArgument model) {
        // Data type and name go through the constructor, and id and class name are set afterwards.
        // The model side instead takes the class name in its constructor.
        FunctionFormalArgumentDto dto = new FunctionFormalArgumentDto(model.getDataType(), model.getName());
        dto.setId(model.getId());
        dto.setSpecifiedClassCanonicalName(model.getSpecifiedClassCanonicalName());
        return dto;
    }

    @Override
    public FunctionFormalArgument toModel(FunctionFormalArgumentDto dto) {
        FunctionFormalArgument model = new FunctionFormalArgument(dto.getDataType(), dto.getName(), dto.getSpecifiedClassCanonicalName());
        model.setId(dto.getId());
        return model;
    }
}
