/*
 * Routes users whose login already exists to a save through the user service when they differ from
 * the stored copy. It consumes those users by returning null. Users whose stored copy reports
 * nothing changed are passed on unchanged. Stored users are indexed by login once, when the
 * importer is constructed.
 */
package pl.dormezo.mpp.imports.user;

import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

public class ModifiedUsersImporter extends UsersImportChain.UserImportChainElement {

	private static final Logger log = LoggerFactory.getLogger(ModifiedUsersImporter.class);

	private final Map<String, SystemUser> loginsToUsers;
	private final UserManagementService userService;

	public ModifiedUsersImporter(UserManagementService userService) {
		this.userService = userService;
		// Guava's uniqueIndex throws IllegalArgumentException if two stored users share a login.
		this.loginsToUsers = Maps.uniqueIndex(userService.getUsers(), user -> user.getLogin());
	}

	@Override
	public SystemUser process(SystemUser input) {
		//FIXME: consider persisting changes inside chain, keep passed chain ids for error appendments?
		SystemUser persisted = loginsToUsers.get(input.getLogin());
		if (persisted.nothingChanged(input)) {
			// Returning the input, which is non-null, hands the user to the next chain element,
			// the always-consuming unchanged counter.
			return input;
		}

		log.info("updating user {} to {}", persisted, input);

		userService.importUser(input);
		return null;
	}

}
