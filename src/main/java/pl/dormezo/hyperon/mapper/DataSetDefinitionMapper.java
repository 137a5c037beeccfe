/*
 * Declares the Spring-managed mapping between DataSetDefinitionDto and the DataSetDefinition
 * model, in both directions, for single objects and for lists. The DTO keeps name and type inside
 * a nested elementNameType object, while the model holds them as flat fields.
 */
package pl.dormezo.hyperon.mapper;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pl.dormezo.mpp.mp.simulation.parameter.DataSetDefinition;
import pl.dormezo.mpp.ui.simulation.dto.DataSetDefinitionDto;

@Mapper(componentModel = "spring")
public interface DataSetDefinitionMapper {

    List<DataSetDefinition> toModels(List<DataSetDefinitionDto> dtos);

    List<DataSetDefinitionDto> toDtos(List<DataSetDefinition> models);

    /**
     * Flattens the nested elementNameType.name and elementNameType.type of the DTO into the
     * model's name and type.
     */
    @Mappings({
            @Mapping(source = "elementNameType.name", target = "name"),
            @Mapping(source = "elementNameType.type", target = "type")
    })
    DataSetDefinition toModel(DataSetDefinitionDto dto);

    /**
     * Builds the nested elementNameType from the model's flat fields. The DTO's id is ignored, so
     * it is never filled in from the model.
     */
    @Mappings({
            @Mapping(target = "id", ignore = true),
            @Mapping(source = "name", target = "elementNameType.name"),
            @Mapping(source = "type", target = "elementNameType.type"),
            @Mapping(source = "overwrittenParameters", target = "overwrittenParameters")
    })
    DataSetDefinitionDto toDto(DataSetDefinition model);
}
