/*
 * Declares the shallow user mapper, in which only scalar fields are mapped. Roles and preferences
 * are ignored in both directions, which lets role mappers nest users without recursing into roles.
 */
package pl.dormezo.mpp.mapper;

import java.util.List;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

@Mapper(componentModel = "spring")
public interface SystemUserMapper {

    @Mappings({
            // As in SystemUserFullMapper, createDate is copied into a new Date, which needs a
            // non-null entity date. The inverse toModel copies it plainly.
            @Mapping(target = "createDate", expression = "java( new java.util.Date(model.getCreateDate().getTime()) )")
            , @Mapping(target = "roles", ignore = true)
            , @Mapping(target = "preferences", ignore = true)
    })
    SystemUser toDto(SystemUserJPA model);

    @Mappings({
            @Mapping(target = "roles", ignore = true)
            , @Mapping(target = "preferences", ignore = true)
    })
    @InheritInverseConfiguration
    SystemUserJPA toModel(SystemUser dto);

    List<SystemUserJPA> toModel(List<SystemUser> dto);


}
