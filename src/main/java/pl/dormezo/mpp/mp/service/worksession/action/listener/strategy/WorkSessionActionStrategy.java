/*
 * A contract for strategies that receive a session's pending actions together with the session DTO
 * and act on them.
 */
package pl.dormezo.mpp.mp.service.worksession.action.listener.strategy;

import java.util.List;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionAction;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;

public interface WorkSessionActionStrategy {
	void execute(List<WorkSessionAction> workSessionActions, WorkSession workSession);
}
