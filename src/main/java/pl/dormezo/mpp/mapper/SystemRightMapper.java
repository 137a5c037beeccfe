/*
 * MapStruct mapper, registered as a Spring bean, that converts system rights to dtos one at a time
 * or from any Iterable, and back to entities.
 */
package pl.dormezo.mpp.mapper;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

import pl.dormezo.mpp.domain.SystemRightJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;

@Mapper(componentModel = "spring", uses = SystemRoleMapper.class)
public interface SystemRightMapper {

    SystemRightDto toDto(SystemRightJPA model);

    List<SystemRightDto> toDto(Iterable<SystemRightJPA> models);

    /**
     * Roles are not read from the dto, so the built entity keeps its default roles.
     */
    @Mapping(target = "roles", ignore = true)
    SystemRightJPA toEntity(SystemRightDto dto);
}
