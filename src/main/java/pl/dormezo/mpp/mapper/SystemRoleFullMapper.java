/*
 * Declares a Spring-managed MapStruct mapper that converts a role entity to its DTO and back,
 * including the role's users and rights through the two listed mappers.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;

import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

@Mapper(componentModel = "spring", uses = { SystemUserMapper.class, SystemRightMapper.class })
public interface SystemRoleFullMapper {

    SystemRole toDto(SystemRoleJPA model);

    @InheritInverseConfiguration
    SystemRoleJPA toModel(SystemRole dto);

}
