/*
 * Converts roles both ways between the persisted SystemRoleJPA and the SystemRole DTO. It copies
 * id, code, description and creation date, and maps each user and each right through their
 * mappers. toDto accepts null and returns null.
 */
package pl.dormezo.mpp.mp.service.authorization;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.SystemRightJPA;
import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.mapper.SystemRightMapper;
import pl.dormezo.mpp.mapper.SystemUserMapper;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

@Component
public class SystemRoleConverter {
    private final SystemUserMapper systemUserMapper;
    private final SystemRightMapper systemRightMapper;

    public SystemRoleConverter(SystemUserMapper systemUserMapper, SystemRightMapper systemRightMapper) {
        this.systemUserMapper = systemUserMapper;
        this.systemRightMapper = systemRightMapper;
    }

    /**
     * Users and rights are converted one by one and added through the DTO's add methods. The DTO's
     * lists are built from the entity's collections, not shared with them.
     */
    public SystemRole toDto(SystemRoleJPA model) {
        if (model == null) {
            return null;
        }
        SystemRole dto = new SystemRole();
        dto.setId(model.getId());
        dto.setCode(model.getCode());
        dto.setDescription(model.getDescription());
        dto.setCreateDate(model.getCreateDate());

        for (SystemUserJPA userJPA : model.getUsers()) {
            SystemUser systemUser = systemUserMapper.toDto(userJPA);
            dto.addUser(systemUser);
        }

        for (SystemRightJPA rightJPA : model.getRights()) {
            SystemRightDto rightDto = systemRightMapper.toDto(rightJPA);
            dto.addRight(rightDto);
        }

        return dto;
    }

    /**
     * There is no null check, so a null dto throws NullPointerException on its first getter. Users
     * and rights become new entities from the mappers, not ones loaded from the database.
     */
    public SystemRoleJPA toModel(SystemRole dto) {
        SystemRoleJPA model = new SystemRoleJPA();
        model.setId(dto.getId());
        model.setCode(dto.getCode());
        model.setDescription(dto.getDescription());
        model.setCreateDate(dto.getCreateDate());

        for (SystemUser systemUser : dto.getUsers()) {
            SystemUserJPA systemUserJPA = systemUserMapper.toModel(systemUser);
            model.addUser(systemUserJPA);
        }

        for (SystemRightDto systemRightDto : dto.getRights()) {
            SystemRightJPA systemRightJPA = systemRightMapper.toEntity(systemRightDto);
            model.addRight(systemRightJPA);
        }

        return model;
    }


}
