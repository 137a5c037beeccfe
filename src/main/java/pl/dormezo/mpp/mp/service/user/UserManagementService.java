/*
 * Contract for user administration: reading users as DTOs, creating, modifying and importing them,
 * changing passwords, managing password reset tokens, assigning roles in bulk and keeping per-user
 * preferences alongside a user cache.
 */
package pl.dormezo.mpp.mp.service.user;

import java.util.List;
import java.util.Optional;

import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.domain.ResetPasswordStatus;
import pl.dormezo.mpp.domain.ResetPasswordToken;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

public interface UserManagementService {

  List<SystemUser> getUsers();

  /**
   * In UserManagementServiceImpl an unknown id yields null rather than an exception.
   */
  SystemUser getUser(Integer userId);

  SystemUser getUserByLogin(String login);

  /**
   * The login is lowercased before the lookup, so a null login throws instead of returning an
   * empty Optional.
   */
  Optional<SystemUser> getUserByLoginWithIgnoreCase(String login);

  SystemUser getUserByEmail(String email);

  List<ResetPasswordToken> getPasswordTokensByStatus(ResetPasswordStatus status);

  /**
   * Returns null when no user has that login; otherwise it updates or creates the preference and
   * returns the user DTO.
   */
  SystemUser modifyOrCreateSystemUserPreference(String username, String propertyKey, String value);

  SystemUser modifyOrCreateSystemUserPreference(SystemUser user, String propertyKey, String value);

  /**
   * Tworzy użytkownika z wypelnionymi roles
   *
   * @param systemUser - user
   * @param encode     - parametr czy haslo ma byc zwykle czy zaszfrowane
   */
  void add(SystemUser systemUser, boolean encode);

  void modify(SystemUser user);

  void changePassword(Integer id, String password, boolean encode);

  void addOrUpdateResetPasswordToken(String email);

  ResetPasswordToken getPasswordTokenByEmail(String email);

  /**
   * Only tokens in ACTIVE status resolve to a user; any other token yields null.
   */
  SystemUser getUserByPasswordToken(String token);

  void persistPasswordToken(ResetPasswordToken token);

  void removeRoleFromUsers(List<SystemUser> users, SystemRole systemRole);

  void addRoleToUsers(List<SystemUser> users, SystemRole systemRole);

  void importUser(SystemUser user);

  List<String> getUsersToFilter();

  SystemUser removeSystemUserPreference(String username, String key, String value);

  UserCacheEntry getUserCacheEntry(String login);

  Optional<SystemUser> getUserByLoginCommonData(String login);

  String passwordEncode(String rawPassword);

  boolean isPasswordMatching(String oldPasswordPlainText, SystemUser user);
}
