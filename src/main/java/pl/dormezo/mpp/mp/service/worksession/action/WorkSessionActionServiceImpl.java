/*
 * Handles the removal of a work-session element by passing it to the first injected
 * SessionElementRemovedStrategy whose applies check accepts it. This runs inside a transaction.
 */
package pl.dormezo.mpp.mp.service.worksession.action;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.mp.service.worksession.action.remove.SessionElementRemovedStrategy;

@Slf4j
@Service
@RequiredArgsConstructor
class WorkSessionActionServiceImpl implements WorkSessionActionService {
	/**
	 * Spring injects every SessionElementRemovedStrategy bean here, so the order of this list
	 * decides which strategy wins when more than one applies.
	 */
	private final List<SessionElementRemovedStrategy> workSessionActionRemoveStrategies;

	@Override
	@Transactional
	public void processElementRemoved(WorkSessionJPA workSession, WorkSessionElementJPA sessionElement) {
		// At most one strategy runs. If none applies, the removal is silently ignored.
		workSessionActionRemoveStrategies.stream()
				.filter(strategy -> strategy.applies(sessionElement))
				.findFirst()
				.ifPresent(strategy -> strategy.process(workSession, sessionElement));
	}
}
