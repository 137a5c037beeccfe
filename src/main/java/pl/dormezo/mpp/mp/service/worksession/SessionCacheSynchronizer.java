/*
 * Copies pending deletions recorded in work sessions into the parameter and function caches. Both
 * public entry points run in read-only transactions and load sessions through the DAO. Each loaded
 * session goes to one shared loop, which scans its elements and marks every deleted item in a
 * cache, keyed by element id and session id: parameters go to the parameter cache, functions and
 * flows to the function cache. One entry point handles a single session by id; the other walks
 * every open session.
 */
package pl.dormezo.mpp.mp.service.worksession;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.List;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;

@Component
@AllArgsConstructor  // todo optymalizacja - tu jest ciągle odczytywana sesja
public class SessionCacheSynchronizer {

	private static final Logger log = LoggerFactory.getLogger(SessionCacheSynchronizer.class);

	private final ParamCacheManager paramCacheManager;
	private final FunctionCacheManager functionCacheManager;
	private final WorkSessionDao workSessionDao;

	/**
	 * Throws OblevikRuntimeException when no work session has this id.
	 */
	@Transactional(readOnly = true)
	public void sync(int sid) {
		syncSessionCache(sid, getWorkSession(sid));
	}

	@Transactional(readOnly = true)
	public void syncSessionCacheForOpenSessions() {
		// Only sessions with OPEN status are loaded, so sessions with other statuses are not
		// synced.
		List<WorkSessionJPA> openSessions = workSessionDao.getWorkSessions(WorkSessionStatus.OPEN);
		log.debug("found {} open sessions", openSessions.size());
		for (WorkSessionJPA session : openSessions) {
			syncSessionCache(session.getId(), session);
		}
	}

	/**
	 * Both callers pass a sid that matches the session, either the id it was fetched by or its own
	 * getId. Elements with any other operation, or of any other type, are skipped.
	 */
	private void syncSessionCache(int sid, WorkSessionJPA session) {
		List<WorkSessionElementJPA> elements = session.getElements();
		for (WorkSessionElementJPA e : elements) {
			if (e.getOperation() == MpOperation.DELETE && (e.getType() == MpElementType.FUNCTION || e.getType() == MpElementType.PARAMETER || e.getType() == MpElementType.FLOW)) {
				log.debug("found element marked to delete: {}", e);
				int eid = e.getElementId();

				if (e.getType() == MpElementType.PARAMETER) {
					paramCacheManager.markParameterToDelete(eid, sid);
				} else if (e.getType() == MpElementType.FUNCTION || e.getType() == MpElementType.FLOW) {
					functionCacheManager.markFunctionToDelete(eid, sid);
				}
			}
		}
	}

	private WorkSessionJPA getWorkSession(int sid) {
		WorkSessionJPA session = workSessionDao.getWorkSessionById(sid);
		if (session != null) {
			return session;
		}
		throw new OblevikRuntimeException("Work session not found: " + sid);
	}
}
