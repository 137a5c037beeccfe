/*
 * Settles pending DELETE_DOMAIN_TYPE actions once their session is no longer open. For a published
 * session, it archives each referenced DomainType and then marks the attributes of those types as
 * archived. For any other non-open status, it applies nothing. In every non-open case, the action
 * records themselves are deleted afterwards.
 */
package pl.dormezo.mpp.mp.service.worksession.action.listener.strategy;

import static pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus.OPEN;
import static pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus.PUBLISHED;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import pl.dormezo.mpp.dao.domain.DomainTypeAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainTypeDao;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionAction;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionActionType;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.dao.WorkSessionActionDao;
import pl.dormezo.mpp.mp.service.worksession.action.WorkSessionActionUtils;

@Slf4j
@Component
@RequiredArgsConstructor
class DeleteDomainTypeActionStrategy implements WorkSessionActionStrategy {
	private final DomainTypeDao domainTypeDao;
	private final WorkSessionActionDao workSessionActionDao;
	private final DomainTypeAttributeDao domainTypeAttributeDao;

	@Override
	public void execute(List<WorkSessionAction> workSessionActions, WorkSession workSession) {
		log.debug("Executing WorkSessionActions of type {}, for workSessionId {}",
				WorkSessionActionType.DELETE_DOMAIN_TYPE.name(), workSession.getId());
		WorkSessionStatus sessionStatus = workSession.getStatus();

		// While the session is open, the actions are left in place and nothing is archived or
		// deleted.
		if (sessionStatus == OPEN) {
			log.debug("Session opened. Skipping");
			return;
		}

		if (sessionStatus == PUBLISHED) {
			deleteDomainType(workSessionActions);
		}

		log.info("Deleting WorkSessionActions with type {} for workSessionId {}",
				WorkSessionActionType.DELETE_DOMAIN_TYPE.name(), workSession.getId());
		// This is reached for every non-open status, so the pending actions are removed whether or
		// not they were applied.
		workSessionActionDao.deleteAll(workSessionActions);
	}

	private void deleteDomainType(List<WorkSessionAction> workSessionActions) {
		List<Integer> objectIds = WorkSessionActionUtils.getObjectIds(workSessionActions);
		log.info("Deleting DomainTypes with ids {} and theirs attributes", objectIds);
		// Ids that match no DomainType are simply absent from the result, so only the types that
		// were found get archived.
		List<DomainType> domainTypes = domainTypeDao.findAllById(objectIds);
		domainTypes.forEach(DomainType::archive);

		deleteDomainTypeAttributes(domainTypes);
	}

	private void deleteDomainTypeAttributes(List<DomainType> domainTypes) {
		// The empty check skips the attribute update when none of the ids matched any DomainType.
		if (CollectionUtils.isNotEmpty(domainTypes)) {
			Date date = new Date();
			// One Date supplies both the archive time and the suffix, which is "_" followed by
			// that instant's milliseconds, so the two values always agree.
			domainTypeAttributeDao.markAsArchivedByTypes(domainTypes, date, "_" + date.getTime());
		}
	}
}
