/*
 * Consumes users whose login is not among the stored logins. Each such user is added through the
 * user service. Known users are returned so the next chain element sees them.
 */
package pl.dormezo.mpp.imports.user;

import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

public class NewUsersImporter extends UsersImportChain.UserImportChainElement {

	private static final Logger log = LoggerFactory.getLogger(NewUsersImporter.class);
	private final UserManagementService userService;
	private final List<String> existingLogins;

	public NewUsersImporter(UserManagementService userService) {
		this.userService = userService;
		// Lists.transform gives a view mapped through getLogin, so each contains call below scans
		// every stored user's login in turn.
		this.existingLogins = Lists.transform(userService.getUsers(), user -> user.getLogin());
	}

	@Override
	public SystemUser process(SystemUser input) {
		if (!existingLogins.contains(input.getLogin())) {
			log.info("saving user {}", input);
			userService.add(input, false);
			// Null marks the user as consumed, so getConsumedCount here equals the number of users
			// added.
			return null;
		}
		return input;
	}

}
