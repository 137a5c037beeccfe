/*
 * Declares a shallow role mapper that copies only scalar fields. It leaves users and rights unset
 * in both directions, so callers that nest roles inside users never walk back into those
 * collections.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

@Mapper(componentModel = "spring")
public interface SystemRoleMapper {

    @Mappings({
            @Mapping(target = "users", ignore = true)
            ,@Mapping(target = "rights", ignore = true)
    })
    SystemRole toDto(SystemRoleJPA jpa);

    @Mappings({
            @Mapping(target = "users", ignore = true)
            ,@Mapping(target = "rights", ignore = true)
    })
    @InheritInverseConfiguration
    SystemRoleJPA toModel(SystemRole dto);

}
