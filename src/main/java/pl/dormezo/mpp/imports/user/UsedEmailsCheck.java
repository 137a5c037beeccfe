/*
 * Rejects an imported user whose email already belongs to a different persisted login, and passes
 * every other user on unchanged. The email-to-login map is built once from the persisted users
 * given to the constructor. A rejection is recorded as a validation error, and null is returned in
 * place of the user.
 */
package pl.dormezo.mpp.imports.user;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import pl.dormezo.mpp.utils.Messages;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.imports.ImportStatus;

public class UsedEmailsCheck extends UsersImportChain.UserImportChainElement {

	private static final Logger log = LoggerFactory.getLogger(UsedEmailsCheck.class);


	private final Map<String, String> persistedEmailsToLogins;

	public UsedEmailsCheck(List<SystemUser> persistedUsers) {
		ImmutableMap<String, SystemUser> emailsToUsers = createEmailsToUsersMapping(persistedUsers);
		// transformValues gives a view over the immutable map, so the login is read from the
		// stored user on each lookup.
		persistedEmailsToLogins = Maps.transformValues(emailsToUsers, SystemUser::getLogin);
	}

	private ImmutableMap<String, SystemUser> createEmailsToUsersMapping(List<SystemUser> persistedUsers) {
		// Users without an email are left out, so several of them (system, admin) do not clash.
		return Maps.uniqueIndex(persistedUsers.stream().filter(u -> StringUtils.isNotEmpty(u.getEmail())).iterator(), SystemUser::getEmail);
	}


	@Override
	public SystemUser process(SystemUser input) {
		// A user whose email maps to their own login passes, which lets an existing user be
		// re-imported without a clash.
		String persistedLogin = persistedEmailsToLogins.get(input.getEmail());
		if (persistedLogin != null && !persistedLogin.equals(input.getLogin())) {
			log.debug("Doubled email detected for user " + input);
			super.appendResult(new ImportStatus.FileImportStatus(
					Messages.message("settings.users.export.usersSheet"),
					Messages.message("settings.users.import.emailAlreadyUsed",
							new Object[]{input.getEmail(), input.getLogin(), persistedLogin}),
					false,
					ImportStatus.FileImportStatus.Phase.VALIDATION,
					ImportStatus.FileImportStatus.Status.ERROR
			));
			// Returns null instead of the user after recording the error.
			return null;
		}
		return input;
	}
}
