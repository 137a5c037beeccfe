/*
 * Holds the checks used by the directory user mapper. Most failures throw specific
 * AuthenticationException subclasses carrying localized messages, and the boolean methods never
 * return false. The exception is isValidToUpdate, which can also return false to keep the stored
 * user unchanged. Uniqueness of login and email is checked against the user service.
 */
package pl.dormezo.mpp.ui.security.ad;

import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.security.UserDetailsAdditionalHolder;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.security.ad.exception.EmptyFirstOrLastNameException;
import pl.dormezo.mpp.ui.security.ad.exception.InternalUserException;
import pl.dormezo.mpp.ui.security.ad.exception.NoRoleAssignedException;
import pl.dormezo.mpp.ui.security.ad.exception.NotUniqueEmailException;
import pl.dormezo.mpp.ui.security.ad.exception.NotUniqueLoginException;

@Component
public class ActiveDirectoryUserDetailsValidator {

	private final UserManagementService userService;

	public ActiveDirectoryUserDetailsValidator(UserManagementService userService) {
		this.userService = userService;
	}

	/**
	 * The checks run in order (login, then email, then names), and the first failure throws.
	 */
	boolean validateUser(SystemUser systemUser) {
		if (isLoginUsed(systemUser)) {
			throw new NotUniqueLoginException(Messages.message("authentication.accessDenied.not.unique.login"));
		}
		if (isEmailUsed(systemUser)) {
			throw new NotUniqueEmailException(Messages.message("authentication.accessDenied.not.unique.email"));
		}
		if (isFirstOrLastNameBlank(systemUser)) {
			throw new EmptyFirstOrLastNameException(Messages.message("authentication.accessDenied.empty.first.or.last.name"));
		}
		return true;
	}

	private boolean isLoginUsed(SystemUser systemUser) {
		SystemUser existingUser = userService.getUserByLogin(systemUser.getLogin());
		return equalUsersId(systemUser, existingUser);
	}

	private boolean isEmailUsed(SystemUser systemUser) {
		// A blank email skips the uniqueness lookup entirely.
		if (StringUtils.isNotBlank(systemUser.getEmail())) {
			SystemUser existingUser = userService.getUserByEmail(systemUser.getEmail());
			return equalUsersId(systemUser, existingUser);
		}
		return false;
	}

	private boolean equalUsersId(SystemUser systemUser, SystemUser existingUser) {
		// A match counts as a conflict only when the found record's id differs from the
		// candidate's, so an update can keep its own login and email.
		return existingUser != null && existingUser.getId() != systemUser.getId();
	}

	private boolean isFirstOrLastNameBlank(SystemUser systemUser) {
		return StringUtils.isBlank(systemUser.getFirstName()) || StringUtils.isBlank(systemUser.getLastName());
	}

	boolean isValidToUpdate(SystemUser user, SystemUser tempUser) {
		// An update needs an external stored user (anything else throws), an external fresh copy
		// that differs by equals, and at least one role on that copy.
		return isExternalUser(user) && tempUser.getStatus() == UserStatus.EXTERNAL
			&& !user.equals(tempUser)
			&& CollectionUtils.isNotEmpty(tempUser.getRoles());
	}

	private boolean isExternalUser(SystemUser user) {
		if (user.getStatus() != UserStatus.EXTERNAL) {
			throw new InternalUserException(Messages.message("authentication.accessDenied.user.exists.as.internal.user"));
		}
		return true;
	}

	boolean validateUserRoles(String[] roles) {
		// Only null is rejected; an empty array passes and leaves the user without roles.
		if (Objects.isNull(roles)) {
			throw new NoRoleAssignedException(Messages.message("authentication.accessDenied.no.role"));
		}
		return true;
	}

	void validateUserDetailsHolder(UserDetailsAdditionalHolder userDetailsAdditionalHolder) {
		// A single false flag rejects the login as inactive.
		if (!userDetailsAdditionalHolder.isAccountNonExpired() ||
			!userDetailsAdditionalHolder.isAccountNonLocked() ||
			!userDetailsAdditionalHolder.isCredentialsNonExpired() ||
			!userDetailsAdditionalHolder.isEnabled()
			) {
			throw new BadCredentialsException(Messages.message("authentication.accessDenied.user.is.inactive"));
		}
	}
}
