/*
 * Builds a WorkSessionAction tied to the current work session and does not save it. It gets the
 * session DTO from WorkSessionService, reloads the matching WorkSessionJPA entity through
 * WorkSessionDao by its id, and then sets the action type and the target object id.
 */
package pl.dormezo.mpp.mp.service.worksession.action;

import org.springframework.stereotype.Component;

import lombok.RequiredArgsConstructor;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionAction;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionActionType;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Component
@RequiredArgsConstructor
public class WorkSessionActionFactory {
	private final WorkSessionDao workSessionDao;
	private final WorkSessionService workSessionService;

	public WorkSessionAction createForCurrentSession(Integer objectId, WorkSessionActionType type) {
		WorkSession workSession = workSessionService.getWorkSession(false);
		// The DTO is used only for its id, because the action must reference the JPA entity, not
		// the DTO.
		WorkSessionJPA workSessionJpa = workSessionDao.getWorkSessionById(workSession.getId());
		WorkSessionAction action = new WorkSessionAction();
		action.setWorkSession(workSessionJpa);
		action.setType(type);
		action.setObjectId(objectId);

		return action;
	}
}
