/*
 * Settles pending DELETE_DOMAIN_TYPE_COLLECTION actions once their session is no longer open. When
 * the session is published, the referenced collections are marked archived through the dao by id.
 * For any other non-open status, nothing is applied. In either case the action records are then
 * deleted.
 */
package pl.dormezo.mpp.mp.service.worksession.action.listener.strategy;

import static pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus.OPEN;
import static pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus.PUBLISHED;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionAction;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionActionType;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.dao.WorkSessionActionDao;
import pl.dormezo.mpp.mp.service.worksession.action.WorkSessionActionUtils;

@Slf4j
@Component
@RequiredArgsConstructor
class DeleteDomainTypeCollectionActionStrategy implements WorkSessionActionStrategy {
	private final WorkSessionActionDao workSessionActionDao;
	private final DomainTypeCollectionDao domainTypeCollectionDao;

	@Override
	public void execute(List<WorkSessionAction> workSessionActions, WorkSession workSession) {
		log.debug("Executing WorkSessionActions of type {}, for workSessionId {}",
				WorkSessionActionType.DELETE_DOMAIN_TYPE_COLLECTION.name(), workSession.getId());
		WorkSessionStatus sessionStatus = workSession.getStatus();

		// An open session keeps its actions untouched, and no archiving happens.
		if (sessionStatus == OPEN) {
			log.debug("Session opened. Skipping");
			return;
		}

		// Only a published session applies the deletions. Other closed statuses just drop the
		// actions.
		if (sessionStatus == PUBLISHED) {
			deleteDomainTypeCollection(workSessionActions);
		}

		log.info("Deleting WorkSessionActions with type {} for workSessionId {}",
				WorkSessionActionType.DELETE_DOMAIN_TYPE_COLLECTION.name(), workSession.getId());
		// Every non-open path ends here, so the actions are discarded even when nothing was
		// archived.
		workSessionActionDao.deleteAll(workSessionActions);
	}

	private void deleteDomainTypeCollection(List<WorkSessionAction> workSessionActions) {
		// A single timestamp serves as both the archive date and the "_" plus milliseconds suffix.
		Date date = new Date();
		List<Integer> objectIds = WorkSessionActionUtils.getObjectIds(workSessionActions);
		log.info("Deleting DomainTypeCollections with ids {}", objectIds);
		// Unlike the domain-type strategy, there is no empty check, so the dao is called even with
		// an empty id list.
		domainTypeCollectionDao.markAllAsArchive(WorkSessionActionUtils.getObjectIds(workSessionActions), date,
				"_" + date.getTime());
	}
}
