/*
 * Sorts imported users into rejected, new, modified and unchanged. Each user is run through an
 * ordered list of predicate elements until one of them consumes it. Each element records the users
 * it consumed and any statuses it appended. The chain then reads those per-element records back as
 * counts and as a combined status list.
 */
package pl.dormezo.mpp.imports.user;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus;

public class UsersImportChain {

	private final UsedEmailsCheck emailsCheck;
	private final NewUsersImporter newUsers;
	private final ModifiedUsersImporter modifiedUsers;
	private final RemoveDuplicatesElement.RemoveDuplicateLogins duplicateLogins = new RemoveDuplicatesElement.RemoveDuplicateLogins();
	private final RemoveDuplicatesElement.RemoveDuplicateEmails duplicateEmails = new RemoveDuplicatesElement.RemoveDuplicateEmails();
	/**
	 * It always consumes, so any user that reaches the end of the chain is counted as unchanged.
	 */
	private final UserImportChainElement unchangedUsers = UserImportChainElement.newAlwaysConsumes();

	private final List<UserImportChainElement> chainList;
	private final Predicate<SystemUser> chainPredicate;

	public UsersImportChain(UserManagementService userService) {
		super();

		emailsCheck = new UsedEmailsCheck(userService.getUsers());
		newUsers = new NewUsersImporter(userService);
		modifiedUsers = new ModifiedUsersImporter(userService);


		// The order decides which element claims a user. The duplicate and email checks run before
		// the importers. NewUsersImporter runs before ModifiedUsersImporter so that the latter
		// only sees known logins.
		this.chainList = Lists.newArrayList(duplicateLogins, duplicateEmails, emailsCheck, newUsers, modifiedUsers, unchangedUsers);
		// Guava's Predicates.or tests its components in list order and stops at the first one that
		// returns true.
		this.chainPredicate = Predicates.or(chainList);
	}

	public void processNext(SystemUser user) {
		// The boolean result is not needed, because the consuming element has already recorded the
		// user.
		chainPredicate.apply(user);
	}

	public List<FileImportStatus> getAllStatuses() {
		List<FileImportStatus> ret = new ArrayList<>();

		for (UserImportChainElement c : chainList) {
			ret.addAll(c.getImportResults());
		}

		return ret;
	}

	/**
	 * These are the three elements placed ahead of the importers. For example, 2 duplicate logins
	 * plus 1 duplicate email plus 0 email-check hits gives 3.
	 */
	public int getRejectedCount() {
		return
				this.duplicateLogins.getConsumedCount() +
				this.duplicateEmails.getConsumedCount() +
				this.emailsCheck.getConsumedCount();
	}

	public int getNewUsersCount() {
		return this.newUsers.getConsumedCount();
	}

	public int getModifiedUsersCount() {
		return this.modifiedUsers.getConsumedCount();
	}

	public int getUnchangedUsersCount() {
		return this.unchangedUsers.getConsumedCount();
	}

	public void importUsers(Iterable<SystemUser> systemUsers) {
		for (SystemUser u : systemUsers) {
			processNext(u);
		}
	}

	/**
	 * A chain step is a Predicate. process returns null to consume a user, or a non-null value to
	 * let the chain continue.
	 */
	public static abstract class UserImportChainElement implements Predicate<SystemUser> {

		public static UserImportChainElement newAlwaysConsumes() {
			return new UserImportChainElement() {

				@Override
				public SystemUser process(SystemUser input) {
					return null;
				}

			};
		}

		/**
		 * Filled only through appendResult. getAllStatuses concatenates these lists in chain
		 * order.
		 */
		private final List<FileImportStatus> importResults = new ArrayList<>();
		private final List<SystemUser> consumedUsers = new ArrayList<>();

		public List<SystemUser> getConsumedUsers() {
			return Collections.unmodifiableList(consumedUsers);
		}
		public int getConsumedCount() {
			return consumedUsers.size();
		}

		public List<FileImportStatus> getImportResults() {
			return importResults;
		}

		protected abstract SystemUser process(SystemUser input);

		protected final void appendResult(FileImportStatus fis) {
			importResults.add(fis);
		}

		@Override
		public final boolean apply(SystemUser input) {
			// For example, a new login makes NewUsersImporter.process return null, so apply
			// records the user and returns true, and the chain stops there.
			boolean wasConsumed = (process(input) == null);
			if (wasConsumed) {
				consumedUsers.add(input);
			}
			return wasConsumed;
		}
	}

}
