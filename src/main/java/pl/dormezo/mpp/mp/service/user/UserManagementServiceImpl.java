/*
 * Implements the user service on top of JPA repositories: entities are loaded through
 * UserManagementDao, edited in place inside Spring transactions and turned into DTOs through
 * UserManagementMappers. Password hashing goes through the injected PasswordEncoder, and reset
 * tokens live in their own DAO. Preference writes go straight to SystemUserPreferenceJPADao and
 * are followed by a matching call on UsersCacheManager, so the cached copy tracks the database.
 * Several public methods call one another within one transaction: importUser delegates to add,
 * modify and changePassword, and the preference methods start from getUserByLoginCommonData.
 */
package pl.dormezo.mpp.mp.service.user;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import io.oblevik.runtime.exception.OblevikIllegalStateException;
import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.dao.user.ResetPasswordDao;
import pl.dormezo.mpp.dao.user.SystemUserPreferenceJPADao;
import pl.dormezo.mpp.dao.user.UserManagementDao;
import pl.dormezo.mpp.domain.ResetPasswordStatus;
import pl.dormezo.mpp.domain.ResetPasswordToken;
import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.domain.SystemUserPreferenceJPA;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;

@Service
public class UserManagementServiceImpl implements UserManagementService {
  private static final Logger log = LoggerFactory.getLogger(UserManagementServiceImpl.class);

  private final UserManagementDao dao;

  private final SystemUserPreferenceJPADao prefDao;

  private final ResetPasswordDao resetPasswordDao;

  private final UsersCacheManager userCache;

  private final UserManagementMappers userManagementMappers;

  private final SystemRoleManagementService systemRoleManagementService;

  private final PasswordEncoder passwordEncoder;

  @Autowired
  public UserManagementServiceImpl(UserManagementDao dao, SystemUserPreferenceJPADao prefDao,
                                   ResetPasswordDao resetPasswordDao, UsersCacheManager userCache,
                                   UserManagementMappers userManagementMappers,
                                   SystemRoleManagementService systemRoleManagementService,
                                   PasswordEncoder passwordEncoder) {
    this.dao = dao;
    this.prefDao = prefDao;
    this.resetPasswordDao = resetPasswordDao;
    this.userCache = userCache;
    this.userManagementMappers = userManagementMappers;
    this.systemRoleManagementService = systemRoleManagementService;
    this.passwordEncoder = passwordEncoder;
  }

  @Override
  @Transactional(readOnly = true)
  public List<SystemUser> getUsers() {
    log.debug("fetching all users");
    return dao.findAll()
            .stream()
            .map(userManagementMappers::fullUserToDto)
            .collect(Collectors.toList());
  }

  @Override
  @Transactional(readOnly = true)
  public SystemUser getUserByLogin(String login) {
    // findByLogin may return null, and convertUser passes that through, so an unknown login gives
    // null.
    SystemUserJPA user = dao.findByLogin(login);
    return convertUser(user);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<SystemUser> getUserByLoginWithIgnoreCase(String login) {
    Optional<SystemUserJPA> user = dao.findByLoginWithIgnoreCase(login.toLowerCase());
    return user.map(this::convertUser);
  }

  @Override
  @Transactional(readOnly = true)
  public SystemUser getUserByEmail(String email) {
    // The email is lowercased before the query. A null email throws NullPointerException, while an
    // unknown one gives null.
    SystemUserJPA user = dao.findByEmail(email.toLowerCase());
    return convertUser(user);
  }

  /**
   * Shared by the full-DTO lookups. A null entity gives null; otherwise the user's collections are
   * touched before the entity is mapped to the full DTO.
   */
  private SystemUser convertUser(SystemUserJPA user) {
    if (user == null) {
      return null;
    }
    //force fetching lazy associations
    if (!user.getPreferences().isEmpty()) {
      user.getPreferences().iterator().next();
    }
    if (!user.getRoles().isEmpty()) {
      user.getRoles().iterator().next();
    }
    log.info("user fetched: {}", user);
    return userManagementMappers.fullUserToDto(user);
  }

  /**
   * Unlike getUserByLogin, this maps with the simple user mapper and has no transaction annotation
   * of its own; an unknown login gives an empty Optional.
   */
  @Override
  public Optional<SystemUser> getUserByLoginCommonData(String login) {
    return Optional.ofNullable(dao.findByLogin(login))
            .map(user -> {
              log.info("user fetched: {}", user);
              return userManagementMappers.simpleUserToDto(user);
            });
  }

  @Override
  public String passwordEncode(String rawPassword) {
    return passwordEncoder.encode(rawPassword);
  }

  @Override
  public boolean isPasswordMatching(String oldPasswordPlainText, SystemUser user) {
    return passwordEncoder.matches(oldPasswordPlainText, user.getPassword());
  }

  @Override
  @Transactional
  public void add(SystemUser dto, boolean encode) {
    log.info("creating user: {}", dto.getLogin());
    SystemUserJPA newUser = userManagementMappers.fullUserToModel(dto);
    newUser.setCreateDate(new Date());
    if (newUser.getStatus() == null) {
      newUser.setStatus(UserStatus.ACTIVE);
    }
    // With encode false, the password keeps whatever the mapper copied from the DTO; importUser
    // relies on this for passwords that are already encoded.
    if (encode) {
      newUser.setPassword(passwordEncoder.encode(dto.getPassword()));
    }
    dao.save(newUser);
    // The generated id, the creation date and the effective status are written back, so the
    // caller's DTO matches the stored row.
    dto.setId(newUser.getId());
    dto.setCreateDate(newUser.getCreateDate());
    dto.setStatus(newUser.getStatus());
  }

  @Override
  @Transactional
  public void modify(SystemUser dto) {
    log.info("modifying user: {} id: {}", dto.getLogin(), dto.getId());
    // Throws OblevikIllegalStateException for an unknown id. Every listed field, including
    // createDate and status, is taken from the DTO, so nulls there become nulls on the entity. The
    // password is left untouched.
    SystemUserJPA model = getSystemUser(dto.getId()); // roles of the found model are loaded lazily
    model.setLogin(dto.getLogin());
    model.setFirstName(dto.getFirstName());
    model.setLastName(dto.getLastName());
    model.setEmail(dto.getEmail());
    model.setCreateDate(dto.getCreateDate());
    model.setStatus(dto.getStatus());
    // Roles and preferences are replaced wholesale: both collections are cleared and rebuilt from
    // the DTO, so any role or preference absent from the DTO is dropped.
    model.getRoles().clear();
    model.onUpdate();
    for (SystemRole role : dto.getRoles()) {
      model.addRole(userManagementMappers.simpleRoleToModel(role));
    }
    model.getPreferences().clear();
    for (SystemUserPreference preference : dto.getPreferences()) {
      model.addPreference(userManagementMappers.simplePreferenceToModel(preference));
    }
    dao.save(model);
  }

  @Override
  @Transactional(readOnly = true)
  public SystemUser getUser(Integer id) {
    log.debug("user for id: {}", id);
    return dao.findById(id).map(userManagementMappers::fullUserToDto).orElse(null);
  }

  @Override
  @Transactional
  public void changePassword(Integer userId, String password, boolean encode) {
    log.info("changing password for user with id: {}", userId);
    // No save call follows, because the entity was loaded in this transaction and JPA writes the
    // changed password on commit. With encode false, the value is stored verbatim.
    SystemUserJPA model = getSystemUser(userId);
    if (encode) {
      model.setPassword(passwordEncoder.encode(password));
    } else {
      model.setPassword(password);
    }
  }

  /**
   * A public helper outside the interface, used by modify and changePassword; it throws
   * OblevikIllegalStateException instead of returning null.
   */
  public SystemUserJPA getSystemUser(Integer userId) {
    return dao.findById(userId).orElseThrow(
            () -> new OblevikIllegalStateException("Missing system user with id: " + userId));
  }

  @Override
  @Transactional
  public void addOrUpdateResetPasswordToken(String email) {

    log.info("adding or updating password token for email: {}", email);

    // Keeps one token row per email: an existing row is reused, so reissuing replaces the previous
    // token string rather than adding a second row.
    ResetPasswordToken token = resetPasswordDao.findByEmail(email);
    if (token == null) {
      log.debug("token not found - creating new token for email: {}", email);
      token = new ResetPasswordToken();
      token.setEmail(email);
    }
    // Every call, whether the row is new or existing, gets a fresh random UUID and status NEW.
    // Because getUserByPasswordToken matches only ACTIVE tokens, a just-issued token resolves no
    // user until its status changes.
    token.setToken(generateToken());
    token.setStatus(ResetPasswordStatus.NEW);
    resetPasswordDao.save(token);

  }

  private String generateToken() {
    return UUID.randomUUID().toString();
  }

  @Override
  @Transactional(readOnly = true)
  public ResetPasswordToken getPasswordTokenByEmail(String email) {
    log.debug("getting token for email: {}", email);
    return resetPasswordDao.findByEmail(email);
  }

  @Override
  @Transactional(readOnly = true)
  public SystemUser getUserByPasswordToken(String token) {
    // Looks up the token value and the ACTIVE status together; the email on the token then goes
    // through getUserByEmail, which lowercases it.
    ResetPasswordToken rsp = resetPasswordDao.findByTokenAndStatus(token, ResetPasswordStatus.ACTIVE);
    return rsp == null ? null : getUserByEmail(rsp.getEmail());
  }

  @Override
  @Transactional
  public void persistPasswordToken(ResetPasswordToken rsp) {
    log.info("saving password token for email: {}", rsp.getEmail());
    resetPasswordDao.save(rsp);
  }

  @Override
  @Transactional
  public void removeRoleFromUsers(List<SystemUser> users, SystemRole role) {
    log.info("removing role {} from {} users", role.getCode(), users.size());
    // The role is reloaded by code and removed from each user's role set by its id.
    SystemRole systemRoleFromDB = systemRoleManagementService.getRoleByCode(role.getCode());

    // Users are reloaded by the ids held in the DTOs. findAllById skips ids that have no row, so
    // the count logged in refreshUsers can be smaller than users.size().
    Collection<SystemUserJPA> usersFromBase = refreshUsers(users);

    for (SystemUserJPA nextUser : usersFromBase) {
      nextUser.getRoles().removeIf(r -> r.getId() == systemRoleFromDB.getId());
      nextUser.onUpdate();
    }
    dao.saveAll(usersFromBase); // bulk update
  }

  private Collection<SystemUserJPA> refreshUsers(List<SystemUser> users) {
    List<Integer> usersIds = users
            .stream()
            .map(SystemUser::getId)
            .collect(Collectors.toList());
    Collection<SystemUserJPA> ret = dao.findAllById(usersIds);
    log.debug("found {} users", ret.size());
    return ret;
  }

  @Override
  @Transactional
  public void addRoleToUsers(List<SystemUser> users, SystemRole role) {
    log.info("adding role {} to {} users", role.getCode(), users.size());
    // The role is converted once, and the same entity instance is attached to each user.
    SystemRoleJPA roleJPA = userManagementMappers.complexRoleToModel(role);

    refreshUsers(users)
            .forEach(user -> {
              user.addRole(roleJPA);
              user.onUpdate();
              // Each user is saved and flushed separately inside the loop, so a database error
              // surfaces at the user that caused it rather than at commit.
              dao.saveAndFlush(user);
            });
  }

  @Override
  @Transactional(readOnly = true)
  public List<ResetPasswordToken> getPasswordTokensByStatus(ResetPasswordStatus status) {
    log.trace("fetching password tokens for status {}", status);
    List<ResetPasswordToken> ret = resetPasswordDao.findAllByStatus(status);
    log.trace("found {} password tokens for status {}", ret.size(), status);
    return ret;
  }

  @Override
  @Transactional
  public SystemUser modifyOrCreateSystemUserPreference(String login, String userPreference, String value) {
    // An unknown login yields null without touching any preference; otherwise the simple DTO is
    // passed to the overload below.
    return getUserByLoginCommonData(login)
            .map(user -> modifyOrCreateSystemUserPreference(user, userPreference, value))
            .orElse(null);
  }

  @Override
  @Transactional
  public SystemUser modifyOrCreateSystemUserPreference(SystemUser user, String userPreference, String value) {
    if (user != null) {
      // The key is trimmed for the lookup, the update and the insert alike, so " theme " and
      // "theme" address the same preference. The value is trimmed too, so a null key or value
      // throws NullPointerException.
      boolean found = !prefDao.findValue(user.getId(), userPreference.trim()).isEmpty();
      if (!found) {
        createNewPreference(user, userPreference, value);
      } else {
        prefDao.updateValue(user.getId(), userPreference.trim(), value.trim());
        // After the direct update, the cached preferences for this login are reloaded to keep the
        // cache in step with the database.
        userCache.reloadPreferences(user.getLogin());
      }
    } else {
      log.warn("user is null - aborting");
    }
    // Returns the DTO that was passed in; its preference list is not updated here.
    return user;
  }

  private void createNewPreference(SystemUser user, String userPreference, String value) {
    log.debug("creating new preference {} with value {} for user {}", userPreference, value, user.getLogin());
    SystemUserPreferenceJPA pref = new SystemUserPreferenceJPA();
    pref.setKey(userPreference.trim());
    pref.setValue(value.trim());
    // A new user object carrying only the id serves as the owner reference of the preference; no
    // other field is set on it.
    SystemUserJPA userJPA = new SystemUserJPA();
    userJPA.setId(user.getId());
    pref.setUser(userJPA);
    prefDao.save(pref);
    // A new preference is added to the cache entry directly, with the same trimmed key and value
    // that were saved, instead of reloading the entry.
    userCache.addPreference(user.getLogin(), userPreference.trim(), value.trim());
  }

  @Override
  @Transactional
  public void importUser(SystemUser newUser) {
    log.debug("enter importUser({})", newUser);

    SystemUserJPA oldUser = dao.findByLogin(newUser.getLogin());
    if (oldUser == null) {
      log.debug("Adding imported user {}", newUser);
      add(newUser, false);// imported password already encoded!
    } else {
      // Compares the import with the full DTO of the stored user; only when nothingChanged reports
      // a difference is anything written.
      if (!newUser.nothingChanged(userManagementMappers.fullUserToDto(oldUser))) {
        newUser.setId(oldUser.getId());
        // The id and creation date come from the stored user because modify copies both from the
        // DTO. Without them, modify could not find the row and would take the import's creation
        // date.
        newUser.setCreateDate(oldUser.getCreateDate());
        modify(newUser);
        // modify leaves the password untouched, so a changed password is copied separately,
        // unencoded, since the import already carries the encoded form.
        if (!oldUser.getPassword().equals(newUser.getPassword())) {
          changePassword(oldUser.getId(), newUser.getPassword(), false);
        }
        log.debug("Updating imported user {}", newUser);
      } else {
        log.debug("No changes for imported user {}", newUser);
      }
    }
  }

  @Override
  public List<String> getUsersToFilter() {
    // Returns the logins of ACTIVE users only.
    return dao.getLogins(UserStatus.ACTIVE);
  }

  @Override
  @Transactional
  public SystemUser removeSystemUserPreference(String username, String propertyKey, String value) {
    return getUserByLoginCommonData(username)
            .map(user -> {
              removeUserPreference(user, username, propertyKey);
              return user;
            })
            .orElse(null);
  }

  private void removeUserPreference(SystemUser user, String username, String propertyKey) {
    // The key is used as given, without the trimming applied when preferences are written; a
    // missing key changes nothing.
    boolean found = !prefDao.findValue(user.getId(), propertyKey).isEmpty();
    if (found) {
      log.debug("removing preference {} for user {}", propertyKey, user.getLogin());
      prefDao.removePreference(user.getId(), propertyKey);
      userCache.reloadPreferences(username);
    }
  }

  @Override
  public UserCacheEntry getUserCacheEntry(String login) {
    return userCache.getUserCacheEntry(login);
  }
}
