/*
 * JPA-facing contract for reading and storing work sessions. It covers lookups by user, status,
 * remote flag, element and region version, id lists of published and open sessions, header
 * projections and the latest publish date.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;

public interface WorkSessionDao {

	List<WorkSessionJPA> getAllWorkSessions();

	List<WorkSessionJPA> getAllWorkSessions(Pageable pageable);

	List<WorkSessionJPA> getWorkSessions(String userName, WorkSessionStatus status, boolean remote);

	List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status, boolean remote);

	List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status);

	/**
	 * A null regionVersionId matches elements without checking their region version.
	 */
	List<WorkSessionJPA> getWorkSessions(WorkSessionStatus status, String elementCode, MpElementType elementType,
			Integer regionVersionId);

	WorkSessionJPA getWorkSessionById(int id);

	void addWorkSession(WorkSessionJPA session);

	List<WorkSession> getWorkSessionsHeadersBy(String code, List<MpElementType> types, List<MpOperation> operations);

	List<Integer> findAllPublished();

	List<Integer> findPublished(List<Integer> sessionsIds);

	/**
	 * Each item holds one session's id and user name.
	 */
	List<Object> findOpenSession();

	List<WorkSessionJPA> getExpiredRemoteSessions();

	Date findMaxPublishDate();

	Optional<Integer> getOpenWorkSessionId(String userName);

}
