/*
 * Gathers the entity and DTO mappers that the user service needs behind one Spring bean, so
 * UserManagementServiceImpl depends on a single collaborator. Every method is package-private and
 * delegates to exactly one injected mapper or converter. Users convert to DTOs in two forms, a
 * simple one and a full one, while roles convert to entities along two separate routes.
 */
package pl.dormezo.mpp.mp.service.user;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.domain.SystemUserPreferenceJPA;
import pl.dormezo.mpp.mapper.SystemRoleMapper;
import pl.dormezo.mpp.mapper.SystemUserFullMapper;
import pl.dormezo.mpp.mapper.SystemUserMapper;
import pl.dormezo.mpp.mapper.SystemUserPreferenceMapper;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleConverter;

@Service
public class UserManagementMappers {
  private final SystemUserMapper userMapper;

  private final SystemUserFullMapper userFullMapper;

  private final SystemRoleMapper roleMapper;

  private final SystemUserPreferenceMapper preferenceMapper;

  private final SystemRoleConverter systemRoleConverter;

  @Autowired
  public UserManagementMappers(SystemUserMapper userMapper, SystemUserFullMapper userFullMapper,
                               SystemRoleMapper roleMapper, SystemUserPreferenceMapper preferenceMapper,
                               SystemRoleConverter systemRoleConverter) {
    this.userMapper = userMapper;
    this.userFullMapper = userFullMapper;
    this.roleMapper = roleMapper;
    this.preferenceMapper = preferenceMapper;
    this.systemRoleConverter = systemRoleConverter;
  }


  SystemUser simpleUserToDto(SystemUserJPA model) {
    return userMapper.toDto(model);
  }

  SystemUser fullUserToDto(SystemUserJPA model) {
    return userFullMapper.toDto(model);
  }

  SystemUserJPA fullUserToModel(SystemUser dto) {
    return userFullMapper.toModel(dto);
  }

  /**
   * Converts a role through SystemRoleMapper; UserManagementServiceImpl.modify uses this route
   * when it rebuilds a user's role set from the DTO.
   */
  SystemRoleJPA simpleRoleToModel(SystemRole role) {
    return roleMapper.toModel(role);
  }

  /**
   * Converts a role through SystemRoleConverter instead of the plain mapper; addRoleToUsers uses
   * this route for the role it attaches to every selected user.
   */
  SystemRoleJPA complexRoleToModel(SystemRole role) {
    return systemRoleConverter.toModel(role);
  }

  SystemUserPreferenceJPA simplePreferenceToModel(SystemUserPreference model) {
    return preferenceMapper.toModel(model);
  }
}
