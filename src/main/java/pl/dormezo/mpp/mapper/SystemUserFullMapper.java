/*
 * Declares the full user mapper, which maps roles shallowly through SystemRoleMapper and
 * preferences through SystemUserPreferenceMapper.
 */
package pl.dormezo.mpp.mapper;

import java.util.List;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

@Mapper(uses = {SystemRoleMapper.class, SystemUserPreferenceMapper.class}, componentModel = "spring")
public interface SystemUserFullMapper {

    // In toDto the date is rebuilt from its millisecond value. The inverse toModel does not
    // inherit this expression and copies createDate directly.
    @Mapping(target = "createDate", expression = "java( new java.util.Date(model.getCreateDate().getTime()) )")
    SystemUser toDto(SystemUserJPA model);

    @InheritInverseConfiguration(name="toDto")
    SystemUserJPA toModel(SystemUser dto);

    List<SystemUserJPA> toModel(List<SystemUser> dto);

}
