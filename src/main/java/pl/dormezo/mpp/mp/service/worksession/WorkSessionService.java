/*
 * Declares the work session operations used by the rest of the module. They cover getting or
 * opening the current session and reading sessions and their elements with paging and filters.
 * They also cover recording, rebasing and removing element changes, rejecting and publishing
 * sessions, and acquiring, releasing and listing session locks. Sessions are addressed by integer
 * id, and element changes by an element type together with an operation.
 */
package pl.dormezo.mpp.mp.service.worksession;

import javax.annotation.Nullable;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.mp.dao.FindWorkSessionElementsByFilter;
import pl.dormezo.mpp.mp.dao.FindWorkSessionsByFilter;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

public interface WorkSessionService {

	WorkSession getWorkSession(boolean create);

	int getWorkSessionId();

	/**
	 * Returns a primitive int, so an implementation cannot signal a missing session through the
	 * return value.
	 */
	int openAndGetWorkSessionId();

	WorkSession get(int sessionId);

	@Nullable String getOwner(int sessionId);

	WorkSession createBackendSession(int regionId);

	List<WorkSession> getAllWorkSessionsHeaders();

	List<WorkSession> getAllWorkSessionsHeaders(Pageable pageable);

	/**
	 * The filter may be null; results come back as a Spring Data Page bounded by the pageable.
	 */
	Page<WorkSession> findWorkSessionsBy(@Nullable FindWorkSessionsByFilter filter, Pageable pageable);

	List<WorkSessionElement> getElementsForWorkSession(int sessionId);

	Page<WorkSessionElement> findWorkSessionElementsBy(int sessionId, FindWorkSessionElementsByFilter filter, Pageable pageable);

	void rejectWorkSession(int sessionId, String rejectCode, String comment);

	/**
	 * Returns the entity rather than a DTO and takes a listener for progress reporting.
	 */
	WorkSessionJPA publishWorkSessionTx(int sessionId, String userName, ProcessProgressListener progressListener, String comment);

	/**
	 * Add parameter into work session
	 *
	 * @param sessionId  - id of work session where you want to add parameter
	 * @param parameterCode - name of parameter
	 * @param position   - position of parameter.
	 */
	void addParameterIntoWorkSession(int sessionId, String parameterCode, Integer functionId, Integer position);

	/**
	 * Overload that takes a session object and an explicit region id in place of the session id.
	 */
	void addParameterIntoWorkSession(WorkSession workSession, int regionId, String parameterCode, Integer functionId, Integer position);

	/**
	 * parentElementId and regionId are boxed, so unlike elementId they can be passed as null.
	 */
	void addToWorkSession(MpElementType mpElementType, MpOperation mpOperation, String code, int elementId, Integer parentElementId, Integer regionId);

	void registerElementListener(MpElementType elementType, WorkSessionElementListener elementListener);

	void removeElementFromSession(MpElementType type, int predictedId, int sessionId);

	void removeElementFromSession(MpElementType type, int predictedId, int sessionId, Set<MpOperation> operations);

	WorkSessionElement findElement(MpElementType type, int id);

	WorkSessionElement findElementByBaseElementId(MpElementType type, int baseElementId);

	void updateElementRegion(Integer sessionId, RegionVersion region);

	boolean isElementMarkAsDelete(MpElementType type, Integer predictedId, int sessionId);

	WorkSessionChangedElementDto findDetailsOfChangedElements(int sessionId, MpElementType type, int elementId);

	List<String> findProfilesForSession(int sessionId);

	List<WorkSession> getWorkSessionsHeadersBy(String userName, List<MpElementType> elementTypes, List<MpOperation> elementOperations);

	List<WorkSessionElement> findAllInGroup(Integer groupId);

	long countSessionElementsByRegionOpenSession(int regionId);

	/**
	 * Takes a list of session ids and returns lists of integers keyed by code.
	 */
	Map<String, List<Integer>> findCodesInSessions(List<Integer> sessionId, MpElementType mpElementType);

	WorkSessionChangedElementDto findDetailsOfDeletedElements(String code, Integer sessionId);

	void rebaseElement(WorkSessionRebaseElement workSessionRebaseElement);

	/**
	 * The result maps integer keys to lists of elements; functionId is boxed and can be passed as
	 * null.
	 */
	Map<Integer, List<WorkSessionElement>> findBaseHistory(int baseId, MpElementType type, Integer functionId);

	List<String> getOpenSessionWithElementsInVersion(Integer versionId);

	Date findMaxPublishDate();

	WorkSessionElement getElementOfDeletedObject(String objectName, MpElementType mpElementType);

	void switchWorkSessionDeleteToUpdate(MpElementType type, MpOperation currentOperation, String name, int id, Integer regionId, RegionVersion regionVersion);

	boolean isParentCreatedInThisSession(Integer parentId);

	boolean isActiveSession();

	List<WorkSession> getAllOpenWorkSessions(String userName, MpElementType type, Integer id);

	long countElementsForWorkSession(int sessionId);

	boolean isOpen(int sessionId);

	/**
	 * These lock operations pair with findAllLocks, which reports each lock as a
	 * WorkSessionLockDto holding the server id and the acquisition time.
	 */
	void acquireWorkSessionLock(int sessionId);

	void releaseWorkSessionLock(int sessionId);

	List<WorkSessionLockDto> findAllLocks();
}
