/*
 * Finds or creates a user's open work session and returns it as an entity or as a converted DTO. A
 * lookup takes the first OPEN session the DAO returns for the user. Creation runs under a
 * per-user-name lock and in a separate transaction, and each new session is announced to the state
 * listeners. A null user name gives an empty result.
 */
package pl.dormezo.mpp.mp.service.worksession;

import java.util.Date;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.hyperon.common.utils.concurrent.ThreadLockerOnEquals;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;

@Component
public class WorkSessionProvider {

	private static final Logger log = LoggerFactory.getLogger(WorkSessionProvider.class);

	private final WorkSessionStateManager sessionStateManager;
	private final WorkSessionDao workSessionDao;
	private final PlatformTransactionManager transactionManager;
	/**
	 * Serializes find-or-create calls for equal user names within this instance, so concurrent
	 * requests for one user do not each create a session.
	 */
	private final ThreadLockerOnEquals lockerOnUsername = new ThreadLockerOnEquals();
	private final WorkSessionConverter workSessionConverter = new WorkSessionConverter();

	@Transactional
	public Optional<WorkSession> get(boolean create) {
		// The current user name may be null, which gives an empty Optional even when create is
		// true.
		return get(create, LoginHelper.getCurrentUserName());
	}

	@Transactional
	public Optional<WorkSession> get(boolean create, String userName) {
		return getWorkSession(create, userName).map(workSessionConverter::toDto);
	}

	@Transactional
	public Optional<WorkSessionJPA> getSessionEntity(boolean create) {
		return getWorkSession(create, LoginHelper.getCurrentUserName());
	}

	/**
	 * Always creates and stores a new session without looking for an open one.
	 */
	@Transactional
	public WorkSession getBackendSession(String userName, Integer ttlSeconds, boolean remoteSession) {
		Date now = new Date();
		WorkSessionJPA session = createSession(userName, remoteSession, now);
		if(ttlSeconds != null) {
			// ttlSeconds is multiplied by 1000L so the product is a long; for example, 3600
			// seconds sets the expiry 3,600,000 ms after now. A null ttl leaves the expiry unset.
			session.setExpiryDate(new Date(now.getTime() + ttlSeconds * 1000L));
		}
		workSessionDao.addWorkSession(session);
		triggerStateListeners(session);
		return workSessionConverter.toDto(session);
	}

	private Optional<WorkSessionJPA> getWorkSession(boolean create, String userName) {
		log.trace("getWorkSessionInner, create={}, user={}", create, userName);

		if (userName == null) {
			return Optional.empty();
		}

		if (create) {
			// Even on the create path, an open session found under the lock is reused.
			return Optional.of(getCreateWorkSessionInner(userName));
		}

		return workSessionDao.getWorkSessions(userName, WorkSessionStatus.OPEN, false)
				.stream()
				.findFirst();
	}

	private WorkSessionJPA getCreateWorkSessionInner(String userName) {
		// The unlocker is released in finally, so the user name is freed even when the lookup or
		// creation fails.
		ThreadLockerOnEquals.Unlocker userNameUnlocker = lockerOnUsername.lockOn(userName);
		try {
			return workSessionDao.getWorkSessions(userName, WorkSessionStatus.OPEN, false).stream()
					.findFirst()
					.orElseGet(() -> createWorkSessionInNewTransaction(userName));

		} finally {
			userNameUnlocker.unlock();
		}
	}

	private WorkSessionJPA createWorkSessionInNewTransaction(String userName) {
		TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
		// REQUIRES_NEW commits the new session apart from the caller's transaction. The session is
		// therefore stored when the template returns, before the per-user lock is released.
		transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		return transactionTemplate.execute(transactionStatus -> createWorkSession(userName));
	}

	private WorkSessionJPA createWorkSession(String userName) {
		Date now = new Date();
		WorkSessionJPA session = createSession(userName, false, now);
		workSessionDao.addWorkSession(session);
		triggerStateListeners(session);
		return session;
	}

	/**
	 * Builds an unsaved OPEN session whose start and last-update dates are the same instant.
	 */
	private WorkSessionJPA createSession(String userName, boolean remoteSession, Date now) {
		WorkSessionJPA session = new WorkSessionJPA();

		session.setUserName(userName);
		session.setStatus(WorkSessionStatus.OPEN);
		session.setStartDate(now);
		session.setLastUpdate(now);
		session.setRemoteSession(remoteSession);
		return session;
	}

	private void triggerStateListeners(WorkSessionJPA workSessionJPA) {
		WorkSession workSession = workSessionConverter.toDto(workSessionJPA);
		sessionStateManager.triggerSessionUpdateAction(workSession);
	}

	/**
	 * Never creates a session, so the result is empty when there is no open session or no current
	 * user name.
	 */
	@Transactional(readOnly = true)
	public Optional<Integer> getWorkSessionId() {
		return get(false).map(WorkSession::getId);
	}

	public WorkSessionProvider(WorkSessionStateManager sessionStateManager, WorkSessionDao workSessionDao,
			PlatformTransactionManager transactionManager) {
		this.sessionStateManager = sessionStateManager;
		this.workSessionDao = workSessionDao;
		this.transactionManager = transactionManager;
	}
}
