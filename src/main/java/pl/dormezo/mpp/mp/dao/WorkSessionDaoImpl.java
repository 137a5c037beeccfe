/*
 * Implements WorkSessionDao with JPQL through an injected EntityManager; most methods are a single
 * query. The element lookup by region version picks one of two private queries depending on
 * whether a region version id is given. The header search assembles its JPQL from optional filters
 * and binds only the parameters whose clauses were added.
 */
package pl.dormezo.mpp.mp.dao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;

@Component
public class WorkSessionDaoImpl implements WorkSessionDao {

	private static final Logger log = LoggerFactory.getLogger(WorkSessionDaoImpl.class);

	/**
	 * The javax.persistence.query.timeout hint is in milliseconds, so 8000 means eight seconds.
	 */
	private static final int MAX_UPDATE_QUERY_TIMEOUT_MILLIS = 8000;


	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Sorted by status only, so sessions with the same status come back in no fixed order.
	 */
	@Override
	public List<WorkSessionJPA> getAllWorkSessions() {
		TypedQuery<WorkSessionJPA> query = entityManager.createQuery(
				"from WorkSession w order by w.status",
				WorkSessionJPA.class);


		return query.getResultList();
	}

	@Override
	public List<WorkSessionJPA> getAllWorkSessions(Pageable pageable) {
		TypedQuery<WorkSessionJPA> query = entityManager.createQuery(
				"from WorkSession w order by w.status",
				WorkSessionJPA.class);

		// The offset is page number times page size; for example, page 2 with size 20 skips 40
		// rows and returns at most 20.
		return query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize())
				.setMaxResults(pageable.getPageSize())
				.getResultList();
	}

	@Override
	public List<WorkSessionJPA> getWorkSessions(String userName, WorkSessionStatus status, boolean remote) {
		return entityManager.createQuery(
						"from WorkSession where userName=:userName and status=:status and remoteSession=:remote",
						WorkSessionJPA.class)
				.setParameter("userName", userName)
				.setParameter("status", status)
				.setParameter("remote", remote)
				.getResultList();
	}

	/**
	 * Beyond status and remote flag, only sessions with an expiry date set and already before the
	 * current time are returned.
	 */
	@Override
	public List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status, boolean remote) {
		return entityManager.createQuery("from WorkSession ws " +
						"where ws.status = :status and ws.remoteSession=:remote and ws.expiryDate is not null and ws.expiryDate < :todayDate",
				WorkSessionJPA.class)
				.setParameter("status", status)
				.setParameter("remote", remote)
				.setParameter("todayDate", new Date())
				.getResultList();
	}

	@Override
	public List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status) {
		return entityManager.createQuery("from WorkSession where status=:status",
						WorkSessionJPA.class)
				.setParameter("status", status)
				.getResultList();
	}

	@Override
	public WorkSessionJPA getWorkSessionById(int id) {
		// Returns null when no session has this id.
		return entityManager.find(WorkSessionJPA.class, id);
	}


	@Override
	public List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status,
	                                            String elementCode,
	                                            MpElementType elementType,
	                                            Integer regionVersionId) {
		// Without a region version, the query with no region join is used, so elements in any
		// region version, or none, match.
		if (regionVersionId == null) {
			return getWorkSessionsWithoutRegionVersion(status, elementCode, elementType);
		}
		return getWorkSessionsForRegionVersion(status, elementCode, elementType, regionVersionId);
	}

	@Override
	public void addWorkSession(WorkSessionJPA session) {
		entityManager.persist(session);
		log.debug("created work session: {}", session);
	}

	@Override
	public List<WorkSession> getWorkSessionsHeadersBy(String code, List<MpElementType> types,
	                                                  List<MpOperation> operations) {
		// The query is built piece by piece: `where` stays true until the first active filter
		// writes "where", and later filters write "and". For example, a blank code with types [A]
		// and operations [X] gives "where wse.type in (:types) and wse.operation in
		// (:operations)". The types and operations lists must not be null; an empty list means no
		// filter.
		StringBuilder stmt = new StringBuilder();
		// distinct is needed because the join over elements produces one row per matching element
		// of a session.
		stmt.append(" select distinct new pl.dormezo.mpp.mp.api.dto.worksession.WorkSession(");
		stmt.append(" ws.id, ws.startDate, ws.endDate, ws.status, ws.userName)");
		stmt.append(" from WorkSession ws");
		stmt.append(" join ws.elements wse");

		boolean where = true;
		if (StringUtils.isNotBlank(code)) {
			stmt.append(" where ");
			where = false;
			stmt.append(" wse.code like :code");
		}
		if (!types.isEmpty()) {
			if (where) {
				stmt.append(" where ");
				where = false;
			} else {
				stmt.append(" and ");
			}
			stmt.append(" wse.type in (:types)");
		}

		if (!operations.isEmpty()) {
			if (where) {
				stmt.append(" where ");
			} else {
				stmt.append(" and ");
			}
			stmt.append(" wse.operation in (:operations)");
		}

		TypedQuery<WorkSession> query = entityManager.createQuery(stmt.toString(), WorkSession.class);

		// Each parameter is bound under the same condition that added its clause, since setting a
		// parameter absent from the query fails.
		if (StringUtils.isNotBlank(code)) {
			// Wrapped in % on both sides for a substring match; for example, "AB" becomes "%AB%".
			query.setParameter("code", "%" + code + "%");
		}
		if (!types.isEmpty()) {
			query.setParameter("types", types);
		}

		if (!operations.isEmpty()) {
			query.setParameter("operations", operations);
		}

		return query.getResultList();
	}

	@Override
	public List<Integer> findAllPublished() {
		TypedQuery<Integer> query = entityManager.createQuery(
				"select id from WorkSession where status=:status", Integer.class);
		query.setParameter("status", WorkSessionStatus.PUBLISHED);
		return query.getResultList();
	}

	@Override
	public List<Integer> findPublished(List<Integer> sessionsIds) {
		TypedQuery<Integer> query = entityManager.createQuery(
				"select id from WorkSession where id in (:ids) and status=:status", Integer.class);
		query.setParameter("status", WorkSessionStatus.PUBLISHED);
		query.setParameter("ids", sessionsIds);
		return query.getResultList();
	}


	@Override
	public List<Object> findOpenSession() {
		// An untyped query with two selected values, so each result is an Object[] holding id and
		// userName.
		Query query = entityManager.createQuery("select id,userName  from WorkSession where status=:status");
		query.setParameter("status", WorkSessionStatus.OPEN);
		return query.getResultList();
	}

	@Override
	public List<WorkSessionJPA> getExpiredRemoteSessions() {
		Date now = new Date();
		// Only OPEN remote sessions whose expiry date is already before the current time.
		TypedQuery<WorkSessionJPA> query = entityManager.createQuery(
				"from WorkSession w where remoteSession = true and expiryDate < :now and status = 'OPEN'",
				WorkSessionJPA.class);

		query.setParameter("now", now);
		return query.getResultList();
	}

	@Override
	public Date findMaxPublishDate() {
		TypedQuery<Date> query = entityManager.createQuery(
				"select max(lastUpdate)  from WorkSession where status=:status",
				Date.class)
				.setHint("javax.persistence.query.timeout", MAX_UPDATE_QUERY_TIMEOUT_MILLIS);
		query.setParameter("status", WorkSessionStatus.PUBLISHED);
		// max over no published sessions gives null rather than throwing.
		return query.getSingleResult();
	}

	@Override
	public Optional<Integer> getOpenWorkSessionId(String userName) {
		return entityManager.createQuery("select id from WorkSession where userName=:userName and status=:status",
						Integer.class)
				.setParameter("userName", userName)
				.setParameter("status", WorkSessionStatus.OPEN)
				.getResultList().stream().findFirst();
	}

	/**
	 * An inner join without distinct, so sessions with no elements never match, and a session with
	 * several matching elements appears once per element.
	 */
	private List<WorkSessionJPA> getWorkSessionsWithoutRegionVersion(WorkSessionStatus status, String elementCode,
	                                                                 MpElementType elementType) {
		String query = "select session from WorkSession session " +
				"join session.elements element " +
				"where session.status=:status " +
				"and element.code=:elementCode " +
				"and element.type=:elementType";
		return entityManager.createQuery(query, WorkSessionJPA.class)
				.setParameter("status", status)
				.setParameter("elementCode", elementCode)
				.setParameter("elementType", elementType)
				.getResultList();
	}

	private List<WorkSessionJPA> getWorkSessionsForRegionVersion(WorkSessionStatus status, String elementCode,
	                                                             MpElementType elementType, int regionVersionId) {
		// Also joins regionVersion, which leaves out elements with no region version.
		String query = "select session from WorkSession session " +
				"join session.elements element " +
				"join element.regionVersion regionVersion " +
				"where session.status=:status " +
				"and element.code=:elementCode " +
				"and element.type=:elementType " +
				"and regionVersion.id=:regionVersionId";
		return entityManager.createQuery(query, WorkSessionJPA.class)
				.setParameter("status", status)
				.setParameter("elementCode", elementCode)
				.setParameter("elementType", elementType)
				.setParameter("regionVersionId", regionVersionId)
				.getResultList();
	}
}
