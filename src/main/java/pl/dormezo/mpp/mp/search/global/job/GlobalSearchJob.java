/*
 * Base for the category search jobs: each is a Runnable that receives its options and search
 * values through the constructor and reports everything through a queue of GlobalSearchEntry
 * objects. run installs the captured security context, lowercases the search values, and calls the
 * subclass's search, which emits results through sendFoundEntry. Afterwards run adds one ending
 * entry: a finish entry with the found count, or an error entry. The helpers countMatches,
 * containsSearchValue and tagMatches implement like versus exact matching, and exact patterns are
 * cached in a static map shared by all jobs.
 */
package pl.dormezo.mpp.mp.search.global.job;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.common.utils.configuration.BasicConfigurationContainer;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElementFilterConfigurationItem;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;

public abstract class GlobalSearchJob implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(GlobalSearchJob.class);

	/**
	 * The cap on found entries per job; reaching it ends the job through
	 * EntryLimitExceededException.
	 */
	private static final int SEARCH_ENTRY_LIMIT = 1000;
	/**
	 * Keyed by the raw search value and static, so all jobs share it; ConcurrentHashMap allows
	 * jobs on different threads to compile and reuse patterns at the same time.
	 */
	private static final Map<String, Pattern> EXACT_MATCH_PATTERN_CACHE = new ConcurrentHashMap<>();

	protected int globalSearchJobId;
	protected boolean likeSearch;
	protected boolean stopOnFirstMatch;
	protected boolean considerAllPossiblePerspectives;
	protected CategoryConfiguration categoryConfiguration;
	protected GlobalSearchFacade searchFacade;
	protected BasicConfigurationContainer<GlobalSearchCategory> extraFilters;

	/**
	 * The number of non-ending entries sent so far; it is reported in the finish entry.
	 */
	private int entryCounter;
	private final Set<String> searchValues;
	private Queue<GlobalSearchEntry> messageQueue;
	private SecurityContext securityContext;

	GlobalSearchJob(
			SearchJobArgumentsDto argumentsDto,
			GlobalSearchFacade globalSearchFacade,
			Queue<GlobalSearchEntry> messageQueue,
			SecurityContext securityContext
	) {
		this.globalSearchJobId = argumentsDto.getGlobalSearchJobId();
		this.likeSearch = argumentsDto.isLikeSearch();
		this.stopOnFirstMatch = argumentsDto.isStopOnFirstMatch();
		this.considerAllPossiblePerspectives = argumentsDto.isConsiderAllPossiblePerspectives();
		this.categoryConfiguration = argumentsDto.getCategoryConfiguration();
		this.extraFilters = argumentsDto.getExtraFilters();
		this.searchFacade = globalSearchFacade;
		this.searchValues = argumentsDto.getSearchValues();
		this.messageQueue = messageQueue;
		this.securityContext = securityContext;
	}

	@Override
	public void run() {
		// Installed on the thread executing run before any facade call is made.
		SecurityHelper.setSecurityContext(securityContext);
		log.info("searching {} for value:{}", getCategory(), searchValues);
		var startTime = System.nanoTime();
		try {
			// Subclasses receive lowercased copies, while the original set is kept for the log
			// messages.
			search(toLowerCase(searchValues));
			sendFinishJobEntry(entryCounter);
			log.info("searching {} for value:{} ended, time:{} milliseconds, found:{} entries",
					getCategory(),
					searchValues,
					TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime),
					entryCounter
			);
		} catch (EntryLimitExceededException e) {
			// This exception is caught before the general RuntimeException handler, so reaching
			// the cap ends with a normal finish entry that reports SEARCH_ENTRY_LIMIT rather than
			// an error.
			log.warn("{} job reached entry limit:{}", getCategory(), SEARCH_ENTRY_LIMIT);
			sendFinishJobEntry(SEARCH_ENTRY_LIMIT);
			log.info("searching {} for value:{} ended, time:{} milliseconds, found:{} entries",
					getCategory(),
					searchValues,
					TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime),
					entryCounter
			);
		} catch (RuntimeException e) {
			log.error("searching " + getCategory() + " for value '" + searchValues + "' ended with unexpected error:", e);
			// Only the exception message reaches the queue, and it may be null; entries sent
			// before the failure remain in the queue.
			sendErrorEntry(e.getMessage());
		}
	}

	private Collection<String> toLowerCase(Collection<String> texts) {
		return texts.stream()
				.map(String::toLowerCase)
				.collect(Collectors.toList());
	}

	abstract void search(Collection<String> toLowerCase);

	abstract GlobalSearchCategory getCategory();

	void sendFoundEntry(GlobalSearchEntry entry) {
		log.debug("adding to queue entry:{}", entry);
		messageQueue.add(entry);
		// Ending entries are queued but not counted.
		if (!entry.isCategoryEndJobEntry()) {
			entryCounter++;
		}
		// The check is an equality test, so it fires on the entry that brings the counter to 1000;
		// the exception unwinds through the subclass loops and skips all remaining passes.
		if (isFoundEntryLimitExceeded(entryCounter)) {
			throw new EntryLimitExceededException();
		}
	}

	/**
	 * Like search counts plain case-insensitive substrings. Exact search counts whole-token hits
	 * with the cached case-insensitive pattern, where a hit must not touch a word character, dot
	 * or hyphen; "tag" in "my-tag tag" gives 1. A null value counts as 0.
	 */
	int countMatches(String value, String searchValue) {
		if (value == null)
			return 0;

		if (likeSearch) {
			return StringUtils.countMatches(value.toLowerCase(), searchValue.toLowerCase());
		}

		Pattern pattern = getExactMatchPattern(searchValue);
		Matcher matcher = pattern.matcher(value);
		int counter = 0;
		while (matcher.find()) {
			counter++;
		}

		return counter;
	}

	boolean containsSearchValue(String value, String searchValue) {
		if (value == null)
			return false;
		// Like search relies on searchValue already being lowercase, as run makes it; exact search
		// needs the whole value to equal the search value, ignoring case.
		return likeSearch ? value.toLowerCase().contains(searchValue) : value.equalsIgnoreCase(searchValue);
	}

	boolean tagMatches(String tagName, String searchValue) {
		return countMatches(tagName, searchValue) > 0;
	}

	private static Pattern getExactMatchPattern(String searchValue) {
		// Quoting makes the search value literal, so regex characters in it match themselves.
		return EXACT_MATCH_PATTERN_CACHE.computeIfAbsent(searchValue,
				sv -> Pattern.compile("(?<![\\w.\\-])" + Pattern.quote(sv) + "(?![\\w.\\-])", Pattern.CASE_INSENSITIVE));
	}

	/**
	 * Requires non-null extraFilters, which the subclasses check before calling it; with no filter
	 * item nothing is filtered out. Membership depends on the element's equals.
	 */
	boolean isThisElementNotFiltered(Parameterisable element) {
		return !extraFilters
				.getConfigurationItem(GlobalSearchElementFilterConfigurationItem.class)
				.map(GlobalSearchElementFilterConfigurationItem::getElementsToBeFilteredOut)
				.orElse(Collections.emptySet())
				.contains(element);
	}

	private void sendFinishJobEntry(int foundEntriesCounter) {
		sendEndingEntry(GlobalSearchEntry.getEndJobEntry(globalSearchJobId, getCategory(), foundEntriesCounter));
	}

	private void sendErrorEntry(String errorMessage) {
		sendEndingEntry(GlobalSearchEntry.getErrorJobEntry(globalSearchJobId, getCategory(), errorMessage));
	}

	private void sendEndingEntry(GlobalSearchEntry entry) {
		if (log.isDebugEnabled()) {
			log.debug("adding to queue ending entry:{}", entry);
		}
		messageQueue.add(entry);
	}

	/**
	 * True only when the count equals SEARCH_ENTRY_LIMIT exactly.
	 */
	public static boolean isFoundEntryLimitExceeded(int foundEntryCounter) {
		return foundEntryCounter == SEARCH_ENTRY_LIMIT;
	}
}
