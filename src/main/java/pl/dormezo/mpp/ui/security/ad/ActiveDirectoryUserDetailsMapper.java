/*
 * Turns a successful directory bind into application user details. The inherited LDAP mapper first
 * builds standard details, whose account flags must pass the validator. The lowercased login is
 * then looked up: an existing record may be refreshed from the directory attributes, and a missing
 * one is created and saved. The result combines the stored or refreshed user, its cache entry and
 * the account flags.
 */
package pl.dormezo.mpp.ui.security.ad;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.UserDetailsAdditionalHolder;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

public class ActiveDirectoryUserDetailsMapper extends LdapUserDetailsMapper {

	/**
	 * Group DNs begin with a three-character prefix such as "CN=", so the role name starts at
	 * index 3.
	 */
	private static final int INDEX_OF_ROLE_FIRST_CHAR = 3;
	private static final char COMMA_CHAR = ',';
	private static final String DEFAULT_EMAIL_REPRESENTATION = "@local.com";

	private static final String FIRST_NAME_ATTRIBUTE_FROM_AD = "givenName";
	private static final String LAST_NAME_ATTRIBUTE_FROM_AD = "sn";
	private static final String EMAIL_ATTRIBUTE_FROM_AD = "mail";
	private static final String ROLES_ATTRIBUTE_FROM_AD = "memberOf";

	/**
	 * Supplies the cache entry passed into the returned details under the lowercased login.
	 */
	private final UsersCacheManager userCache;
	private final UserManagementService userService;
	private final SystemRoleManagementService roleService;

	private final ActiveDirectoryUserDetailsValidator activeDirectoryUserDetailsValidator;

	public ActiveDirectoryUserDetailsMapper(UserManagementService userService, SystemRoleManagementService roleService,
											UsersCacheManager userCache, ActiveDirectoryUserDetailsValidator activeDirectoryUserDetailsValidator) {
		this.userCache = userCache;
		this.userService = userService;
		this.roleService = roleService;
		this.activeDirectoryUserDetailsValidator = activeDirectoryUserDetailsValidator;
	}

	/**
	 * Runs in one transaction, so a save from updateExistingSystemUser or createNewSystemUser
	 * shares it with the lookups made during validation.
	 */
	@Override
	@Transactional
	public MppUserDetails mapUserFromContext(DirContextOperations ctx, String username,
											 Collection<? extends GrantedAuthority> authorities) {
		// From the superclass result, only the username and the four account flags are used.
		UserDetails details = super.mapUserFromContext(ctx, username, authorities);
		UserDetailsAdditionalHolder userDetailsAdditionalHolder = createUserDetailsAdditionalHolder(details);
		// Any false flag throws BadCredentialsException here, before any database lookup or write.
		activeDirectoryUserDetailsValidator.validateUserDetailsHolder(userDetailsAdditionalHolder);

		// The lowercased login is used for the lookup, for the login of any new record, and as the
		// cache key.
		String login = details.getUsername().toLowerCase();
		SystemUser user = getUser(ctx, login);

		return MppUserDetails.createMppUserDetailsWithAdditionalDetails(user, userCache.getUserCacheEntry(login), userDetailsAdditionalHolder);
	}

	private UserDetailsAdditionalHolder createUserDetailsAdditionalHolder(UserDetails details) {
		return new UserDetailsAdditionalHolder(details.isAccountNonExpired(), details.isAccountNonLocked(),
			details.isCredentialsNonExpired(), details.isEnabled());
	}

	private SystemUser getUser(DirContextOperations ctx, String login) {
		// A found user goes through the update path and an absent one through creation, and only
		// one of the two runs.
		Optional<SystemUser> user = userService.getUserByLoginWithIgnoreCase(login);
		return user
			.map(systemUser -> updateExistingSystemUser(ctx, systemUser, login))
			.orElseGet(() -> createNewSystemUser(ctx, login));
	}

	private SystemUser createNewSystemUser(DirContextOperations ctx, String login) {
		SystemUser tempUser = createUser(ctx, login);
		addUserToDB(tempUser);
		return tempUser;
	}

	private SystemUser updateExistingSystemUser(DirContextOperations ctx, SystemUser user, String login) {
		// A fresh copy is built from the directory on every login. The stored id and create date
		// are copied onto it only when the validator allows an update; otherwise the stored user
		// is returned unchanged. isValidToUpdate throws InternalUserException if the stored user
		// is not EXTERNAL.
		SystemUser tempUser = createUser(ctx, login);
		if (activeDirectoryUserDetailsValidator.isValidToUpdate(user, tempUser)) {
			tempUser.setId(user.getId());
			tempUser.setCreateDate(user.getCreateDate());
			addUserToDB(tempUser);
			user = tempUser;
		}
		return user;
	}

	private void addUserToDB(SystemUser systemUser) {
		// validateUser either throws or returns true, so the save runs only when no login, email
		// or name conflict was found.
		if (activeDirectoryUserDetailsValidator.validateUser(systemUser)) {
			userService.add(systemUser, false);
		}
	}

	private SystemUser createUser(DirContextOperations ctx, String login) {
		// Roles are attached before saving and before the comparison in isValidToUpdate, which
		// refuses a copy with no roles.
		SystemUser user = createUserDto(ctx, login);
		return getUserWithAssignedRoles(user, ctx);
	}

	private SystemUser createUserDto(DirContextOperations contextOperations, String login) {
		SystemUser user = new SystemUser();
		user.setLogin(login);
		user.setFirstName(contextOperations.getStringAttribute(FIRST_NAME_ATTRIBUTE_FROM_AD));
		user.setLastName(contextOperations.getStringAttribute(LAST_NAME_ATTRIBUTE_FROM_AD));
		user.setEmail(getEmail(contextOperations, login));
		// isValidToUpdate requires this EXTERNAL status on the fresh copy.
		user.setStatus(UserStatus.EXTERNAL);
		return user;
	}

	private String getEmail(DirContextOperations contextOperations, String login) {
		String emailFromCtx = contextOperations.getStringAttribute(EMAIL_ATTRIBUTE_FROM_AD);
		return StringUtils.isBlank(emailFromCtx) ? generateDefaultEmail(login) : emailFromCtx;
	}

	private String generateDefaultEmail(String login) {
		return login + DEFAULT_EMAIL_REPRESENTATION;
	}

	private SystemUser getUserWithAssignedRoles(SystemUser user, DirContextOperations ctx) {
		// If memberOf yields null, validateUserRoles throws NoRoleAssignedException; otherwise
		// every group value is tried.
		String[] rolesAttributes = ctx.getStringAttributes(ROLES_ATTRIBUTE_FROM_AD);
		if (activeDirectoryUserDetailsValidator.validateUserRoles(rolesAttributes)) {
			for (String roleAttribute : rolesAttributes) {
				addRoleToUser(user, roleAttribute);
			}
		}
		return user;
	}

	private void addRoleToUser(SystemUser user, String roleAttribute) {
		String role = getRoleNameFromADAttribute(roleAttribute);
		// A group whose name matches no role code is skipped without error, so a user can end up
		// with no roles at all.
		SystemRole systemRole = roleService.getRoleByCode(role);
		if (Objects.nonNull(systemRole)) {
			user.addRole(systemRole);
		}
	}

	// Takes the first RDN value of a group DN, e.g. "CN=Role,OU=..." gives "Role"
	private String getRoleNameFromADAttribute(String role) {
		// A value with no comma makes indexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		return role.substring(INDEX_OF_ROLE_FIRST_CHAR, role.indexOf(COMMA_CHAR));
	}
}
