/*
 * Drops users whose property value repeats one seen earlier in the chain, reading the value by
 * property name through DuplicatesFinder.getValue. process records each first occurrence in a map
 * and each later match in a multimap. getImportResults turns each repeated value into one
 * VALIDATION ERROR status, and a subclass builds its text. Two subclasses key on login and on
 * email. Results reflect only users already processed, so they should be read after every user has
 * passed through process.
 */
package pl.dormezo.mpp.imports.user;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import pl.dormezo.mpp.utils.Messages;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.utils.DuplicatesFinder;

/**
 * Passes the first user with a given property value and drops later ones. State lives in the
 * instance, so one instance serves a single import.
 */
public abstract class RemoveDuplicatesElement<PROPT> extends UsersImportChain.UserImportChainElement {

	private final String property;

	/**
	 * Keys compare by equals, so for String keys "Abc" and "abc" count as different values. A
	 * HashMap also accepts a null key, so a second user whose property is null is dropped as a
	 * duplicate of the first.
	 */
	private Map<PROPT, SystemUser> firstOccurrences = new HashMap<>();
	/**
	 * Keeps every dropped user in arrival order under its value. For example, three users with
	 * login "a" leave one first occurrence here and two dropped users in this multimap.
	 */
	private Multimap<PROPT, SystemUser> rejectedDuplicates = ArrayListMultimap.create();

	protected RemoveDuplicatesElement(String property) {
		this.property = property;
	}


	@Override
	protected SystemUser process(SystemUser input) {
		PROPT propertyValue = DuplicatesFinder.getValue(input, property);
		if (firstOccurrences.containsKey(propertyValue)) {
			rejectedDuplicates.put(propertyValue, input);
			// Returning null instead of the input rejects this user; the first occurrence stays
			// kept.
			return null;
		}
		firstOccurrences.put(propertyValue, input);
		return input;
	}


	@Override
	public List<ImportStatus.FileImportStatus> getImportResults() {
		// Gives one status per duplicated value, not per dropped user. For example, logins a, a,
		// a, b, b give two statuses with counts 2 and 1.
		Iterable<ImportStatus.FileImportStatus> ret = rejectedDuplicates.asMap().entrySet().stream()
				.map(this::mapToImportStatus)
				.collect(Collectors.toList());
		return Lists.newArrayList(ret);
	}


	private ImportStatus.FileImportStatus mapToImportStatus(Map.Entry<PROPT, Collection<SystemUser>> input) {
		PROPT key = input.getKey();
		// A value enters rejectedDuplicates only after it is in firstOccurrences, so this lookup
		// finds the kept user.
		SystemUser firstOccurrence = firstOccurrences.get(key);
		// Counts only the dropped users, leaving out the first occurrence.
		int duplicatesCount = input.getValue().size();
		return new ImportStatus.FileImportStatus(
				Messages.message("settings.users.export.usersSheet"),
				getResultMessage(key, firstOccurrence, duplicatesCount),
				false,
				ImportStatus.FileImportStatus.Phase.VALIDATION,
				ImportStatus.FileImportStatus.Status.ERROR
		);
	}


	/**
	 * Receives the duplicated value, the user that was kept and the number of users dropped for
	 * that value.
	 */
	protected abstract String getResultMessage(PROPT key, SystemUser firstOccurrence, int duplicatesCount);


	public static class RemoveDuplicateLogins extends RemoveDuplicatesElement<String> {
		public RemoveDuplicateLogins() {
			super("login");
		}

		@Override
		protected String getResultMessage(String login, SystemUser passedFirst, int duplicatesDropped) {
			return Messages.message("settings.users.import.loginDuplicates", new Object[]{login, passedFirst, duplicatesDropped});
		}
	}

	public static class RemoveDuplicateEmails extends RemoveDuplicatesElement<String> {
		public RemoveDuplicateEmails() {
			super("email");
		}

		@Override
		protected String getResultMessage(String login, SystemUser passedFirst, int duplicatesDropped) {
			return Messages.message("settings.users.import.emailDuplicates", new Object[]{login, passedFirst, duplicatesDropped});
		}
	}

}
