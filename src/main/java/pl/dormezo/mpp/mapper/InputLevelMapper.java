/*
 * Declares a MapStruct mapper from ExpInputLevelDto back to InputLevelDto. It leaves id, newTmpId,
 * source and index unset and copies the other same-named properties.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

import pl.dormezo.mpp.mp.api.dto.ExpInputLevelDto;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;

@Mapper
public interface InputLevelMapper {

    @Mapping(target = "id", ignore = true)
    @Mapping(target = "newTmpId", ignore = true)
    @Mapping(target = "source", ignore = true)
    @Mapping(target = "index", ignore = true)
    InputLevelDto toBasicDto(ExpInputLevelDto dto);

}
