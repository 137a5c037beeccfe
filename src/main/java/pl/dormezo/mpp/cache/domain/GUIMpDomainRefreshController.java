package pl.dormezo.mpp.cache.domain;

import io.oblevik.runtime.cache.UserRegionVersionProvider;
import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.core.domain.MpDomainRefreshController;
import io.oblevik.runtime.core.domain.SessionIdBuilder;
import io.oblevik.runtime.model.RegionVersion;

import java.util.Date;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.common.profiler.Profiler;
import pl.dormezo.hyperon.common.profiler.ProfilerManager;
import pl.dormezo.mpp.concurrent.SingleFlight;

public class GUIMpDomainRefreshController extends MpDomainRefreshController {

	private static final Logger log = LoggerFactory.getLogger(GUIMpDomainRefreshController.class);
	private static final String PROFILER_NAME = "domainCache";
	private Map<String, Date> timestampForHeadByProfileOpenSession;
	private Map<String, Date> timestampByProfileOpenSession;
	private Map<String, Date> timestampByProfileDefinition;
	private Map<String, SortedSet<Integer>> userRegionVersions;
	private Map<String, SortedSet<Integer>> systemRegionVersions;
	private Map<String, Date> timestampForHeadByProfileAndSession;
	private Map<String, SortedSet<Integer>> headSystemRegionVersions;
	public static final boolean DEFAULT_COALESCING_ENABLED = true;
	private final SingleFlight<String, Date> freshnessCoalescer;
	private final UserRegionVersionProvider userRegionVersionProvider;

	public GUIMpDomainRefreshController(DomainCacheDao dao, UserRegionVersionProvider userRegionVersionProvider,
	                                    boolean coalescingEnabled) {
		super(dao);
		timestampForHeadByProfileOpenSession = new ConcurrentHashMap<>();
		timestampByProfileOpenSession = new ConcurrentHashMap<>();
		timestampByProfileDefinition = new ConcurrentHashMap<>();
		userRegionVersions = new ConcurrentHashMap<>();
		systemRegionVersions = new ConcurrentHashMap<>();
		timestampForHeadByProfileAndSession = new ConcurrentHashMap<>();
		headSystemRegionVersions = new ConcurrentHashMap<>();
		this.userRegionVersionProvider = userRegionVersionProvider;
		this.freshnessCoalescer = new SingleFlight<>(coalescingEnabled);
	}

	@Override
	public boolean wasSomethingChange(String profileCode, String user) {
		// One arrival instant, sampled before any freshness read, shared by all coalesced reads of this check.
		long arrivalNanos = System.nanoTime();
		if (isDataChangedInHead(profileCode, user, arrivalNanos)) {
			log.trace("changes in head");
			return true;
		}
		if (isDataChangedInSession(profileCode, user, arrivalNanos)) {
			log.trace("changes in session");
			return true;
		}
		if (isDefinitionChanged(profileCode, user, arrivalNanos)) {
			log.trace("changes in definition");
			return true;
		}
		if (isUserRegionVersionChanged(profileCode, user)) {
			log.trace("changes in user version");
			return true;
		}
		if (isNewSystemVersion(profileCode, user)) {
			log.trace("changes in system version");
			return true;
		}
		return false;
	}

	private boolean isNewSystemVersion(String profileCode, String user) {
		try (Profiler.Monitor ignored = ProfilerManager.startProfile(PROFILER_NAME, "controlSystemRegion")) {
			SortedSet<Integer> dbVersions = dao.getSystemVersionWithoutMy(profileCode, new TreeSet<>());
			SortedSet<Integer> currentSystem = systemRegionVersions.get(SessionIdBuilder.getId(user, profileCode));
			if (currentSystem == null) {
				currentSystem = new TreeSet<>();
			}
			return (!dbVersions.equals(currentSystem));
		}
	}

	private boolean isDefinitionChanged(String profileCode, String user, long arrivalNanos) {
		try (Profiler.Monitor ignored = ProfilerManager.startProfile(PROFILER_NAME, "controlDefinitionChangesInSession")) {
			Date lastUpdate = definitionLastUpdate(profileCode, arrivalNanos);
			Date previousLastUpdate = timestampByProfileDefinition.get(SessionIdBuilder.getId(user, profileCode));
			if (log.isTraceEnabled()) {
				log.trace("definition date - {}/{}", print(lastUpdate), print(previousLastUpdate));
			}
			return isChanged(lastUpdate, previousLastUpdate);
		}
	}

	@Override
	public boolean wasSomethingChangeInHead(String profileCode) {
		// Arrival instant for the head freshness read, sampled before it.
		long arrivalNanos = System.nanoTime();
		if (isNewSystemVersion(profileCode)) {
			// this check checks only system region, an so it isn't necessary to check head state
			log.trace("head: changes in system version");
			headSystemRegionVersions.put(profileCode, dao.getSystemVersionWithoutMy(profileCode, new TreeSet<>()));
			return true;
		}
		return isDataChangedInHead(profileCode, arrivalNanos);
	}

	private boolean isNewSystemVersion(String profileCode) {
		try (Profiler.Monitor ignored = ProfilerManager.startProfile(PROFILER_NAME, "controlHeadSystemRegion")) {
			SortedSet<Integer> dbVersions = dao.getSystemVersionWithoutMy(profileCode, new TreeSet<>());
			SortedSet<Integer> currentSystem = headSystemRegionVersions.get(profileCode);
			if (currentSystem == null) {
				currentSystem = new TreeSet<>();
			}
			return (!dbVersions.equals(currentSystem));
		}
	}

	@Override
	public void synchronizeStateCheckers(String profileCode, String user) {
		captureStateCheckers(profileCode, user).publish();
	}

	/**
	 * Reads the timestamps and region versions the change checks compare against now, and returns
	 * the step that stores them for the session.
	 */
	public StateCheckpoint captureStateCheckers(String profileCode, String user) {
		String sessionId = SessionIdBuilder.getId(user, profileCode);
		Date headLastUpdate = dao.getLastUpdateForProfile(profileCode);
		Date sessionLastUpdate = getSessionProfileChangeTimestamp(profileCode, user);
		Date definitionLastUpdate = dao.getDefinitionLastUpdateInProfile(profileCode);
		SortedSet<Integer> userVersions = getUserVersionIds(profileCode, user);
		SortedSet<Integer> systemVersions = dao.getSystemVersionWithoutMy(profileCode, new TreeSet<>());
		return () -> {
			putOrRemoveTimestamp(timestampForHeadByProfileOpenSession, sessionId, headLastUpdate);
			putOrRemoveTimestamp(timestampByProfileOpenSession, sessionId, sessionLastUpdate);
			putOrRemoveTimestamp(timestampByProfileDefinition, sessionId, definitionLastUpdate);
			putOrRemove(userRegionVersions, sessionId, userVersions);
			putOrRemove(systemRegionVersions, sessionId, systemVersions);
			if (log.isTraceEnabled()) {
				log.trace("publishStateCheckers {},{} - head:{}, session:{}, definition:{}", user, profileCode,
						print(headLastUpdate), print(sessionLastUpdate), print(definitionLastUpdate));
			}
		};
	}

	private static void putOrRemove(Map<String, SortedSet<Integer>> versions, String sessionId,
	                                SortedSet<Integer> dbVersions) {
		if (dbVersions.isEmpty()) {
			versions.remove(sessionId);
		} else {
			versions.put(sessionId, dbVersions);
		}
	}

	private static void putOrRemoveTimestamp(Map<String, Date> timestamps, String key, Date timestamp) {
		if (timestamp == null) {
			timestamps.remove(key);
		} else {
			timestamps.put(key, timestamp);
		}
	}

	@Override
	public void synchronizeSessionStateCheckers(String profileCode, String user) {
		Date lastUpdate = getSessionProfileChangeTimestamp(profileCode, user);
		putOrRemoveTimestamp(timestampByProfileOpenSession, SessionIdBuilder.getId(user, profileCode), lastUpdate);
		if (log.isTraceEnabled()) {
			log.trace("synchronizeSessionStateCheckers::timestampByProfileOpenSession put {},{},{}", profileCode, user,
					lastUpdate);
		}
	}

	private boolean isDataChangedInHead(String profileCode, long arrivalNanos) {
		ChangeStatus changed = isAnyChangesInHead(profileCode, arrivalNanos);
		if (changed.isChange()) {
			putOrRemoveTimestamp(timestampForHeadByProfileAndSession, profileCode, changed.getLastUpdate());
		}
		return changed.isChange();
	}

	private ChangeStatus isAnyChangesInHead(String profileCode, long arrivalNanos) {
		Date previousLastUpdate = timestampForHeadByProfileAndSession.get(profileCode);
		Date lastUpdate = headLastUpdate(profileCode, arrivalNanos);
		log.trace("head date - lastUpdate {}/ previous{}", print(lastUpdate), print(previousLastUpdate));
		boolean changed = isChanged(lastUpdate, previousLastUpdate);
		return new ChangeStatus(changed, lastUpdate);
	}

	private boolean isDataChangedInSession(String profileCode, String user, long arrivalNanos) {
		try (Profiler.Monitor ignored = ProfilerManager.startProfile(PROFILER_NAME, "controlDataChangesInSession")) {
			Date lastUpdate = sessionLastUpdate(profileCode, user, arrivalNanos);
			Date previousLastUpdate = timestampByProfileOpenSession.get(SessionIdBuilder.getId(user, profileCode));
			log.trace("session date - {}/{}", print(lastUpdate), print(previousLastUpdate));
			return isChanged(lastUpdate, previousLastUpdate);
		}
	}

	protected boolean isChanged(Date lastUpdate, Date previousLastUpdate) {
		if (lastUpdate == null && previousLastUpdate == null) {
			return false;
		}
		if ((previousLastUpdate == null) || (lastUpdate == null)) {
			return true;
		}
		return (previousLastUpdate.getTime() != lastUpdate.getTime());
	}

	private boolean isDataChangedInHead(String profileCode, String user, long arrivalNanos) {
		try (Profiler.Monitor ignored = ProfilerManager.startProfile(PROFILER_NAME, "controlHeadChangesInSession")) {
			ChangeStatus changed = isAnyChangesInHead(profileCode, user, arrivalNanos);
			return changed.isChange();
		}
	}

	private ChangeStatus isAnyChangesInHead(String profileCode, String user, long arrivalNanos) {
		Date previousLastUpdate = timestampForHeadByProfileOpenSession.get(SessionIdBuilder.getId(user, profileCode));
		Date lastUpdate = headLastUpdate(profileCode, arrivalNanos);
		log.trace("head date - lastUpdate {}/ previous{}", print(lastUpdate), print(previousLastUpdate));
		boolean changed = isChanged(lastUpdate, previousLastUpdate);
		return new ChangeStatus(changed, lastUpdate);
	}

	private boolean isUserRegionVersionChanged(String profileCode, String user) {
		try (Profiler.Monitor ignored = ProfilerManager.startProfile(PROFILER_NAME, "controlMyRegionSwitchInSession")) {
			SortedSet<Integer> dbVersions = getUserVersionIds(profileCode, user);
			SortedSet<Integer> currentVersions = userRegionVersions.get(SessionIdBuilder.getId(user, profileCode));
			if (currentVersions == null) {
				currentVersions = new TreeSet<>();
			}
			return (!dbVersions.equals(currentVersions));
		}
	}

	private SortedSet<Integer> getUserVersionIds(String profileCode, String user) {
		return userRegionVersionProvider.get(profileCode, user)
		                                .stream()
		                                .map(RegionVersion::getId)
		                                .collect(Collectors.toCollection(TreeSet::new));
	}

	private Date headLastUpdate(String profileCode, long arrivalNanos) {
		return freshnessCoalescer.call("head\u0000" + profileCode, arrivalNanos,
				() -> dao.getLastUpdateForProfile(profileCode));
	}

	private Date definitionLastUpdate(String profileCode, long arrivalNanos) {
		return freshnessCoalescer.call("def\u0000" + profileCode, arrivalNanos,
				() -> dao.getDefinitionLastUpdateInProfile(profileCode));
	}

	private Date sessionLastUpdate(String profileCode, String user, long arrivalNanos) {
		return freshnessCoalescer.call("sess\u0000" + SessionIdBuilder.getId(user, profileCode), arrivalNanos,
				() -> getSessionProfileChangeTimestamp(profileCode, user));
	}

	@FunctionalInterface
	public interface StateCheckpoint {
		void publish();
	}

	private class ChangeStatus {
		private final boolean change;
		private final Date lastUpdate;

		ChangeStatus(boolean change, Date lastUpdate) {
			this.change = change;
			this.lastUpdate = lastUpdate;
		}

		public boolean isChange() {
			return change;
		}

		public Date getLastUpdate() {
			return lastUpdate;
		}
	}
}
