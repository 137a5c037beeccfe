/*
 * Declares a MapStruct mapper from ExpOutputLevelDto back to OutputLevelDto. It leaves id,
 * newTmpId and index unset and copies the other same-named properties.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

import pl.dormezo.mpp.mp.api.dto.ExpOutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;

@Mapper
public interface OuputLevelMapper {

    @Mapping(target = "id", ignore = true)
    @Mapping(target = "newTmpId", ignore = true)
    @Mapping(target = "index", ignore = true)
    OutputLevelDto toBasicDto(ExpOutputLevelDto dto);

}
