/*
 * Runs the pending actions stored for a work session each time that session is reported as
 * updated. The bean registers itself with the WorkSessionStateManager after construction and
 * unregisters before destruction, so it gets callbacks only while the Spring context holds it. On
 * each update it loads the session's actions once and filters them by type. It then hands each
 * non-empty group to the strategy bean picked by qualifier: delete-domain-type actions first, then
 * delete-domain-type-collection actions. Actions of any other type are loaded but not run here.
 */
package pl.dormezo.mpp.mp.service.worksession.action.listener;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionAction;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionActionType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.dao.WorkSessionActionDao;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionStateListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionStateManager;
import pl.dormezo.mpp.mp.service.worksession.action.WorkSessionActionUtils;
import pl.dormezo.mpp.mp.service.worksession.action.listener.strategy.WorkSessionActionStrategy;

@Slf4j
@Component
class WorkSessionActionExecutorListener implements WorkSessionStateListener {

    private final WorkSessionStateManager sessionStateManager;

    private final WorkSessionActionDao workSessionActionDao;

    private final WorkSessionActionStrategy deleteDomainTypeActionStrategy;

    private final WorkSessionActionStrategy deleteDomainTypeCollectionActionStrategy;

    /**
     * Both strategies share the WorkSessionActionStrategy type, so only the qualifiers bind each
     * field to its bean; swapping them would send each action group through the other strategy.
     */
    public WorkSessionActionExecutorListener(WorkSessionStateManager sessionStateManager,
                                             WorkSessionActionDao workSessionActionDao,
                                             @Qualifier("deleteDomainTypeActionStrategy") WorkSessionActionStrategy deleteDomainTypeActionStrategy,
                                             @Qualifier("deleteDomainTypeCollectionActionStrategy") WorkSessionActionStrategy deleteDomainTypeCollectionActionStrategy) {
        this.sessionStateManager = sessionStateManager;
        this.workSessionActionDao = workSessionActionDao;
        this.deleteDomainTypeActionStrategy = deleteDomainTypeActionStrategy;
        this.deleteDomainTypeCollectionActionStrategy = deleteDomainTypeCollectionActionStrategy;
    }

    @PostConstruct
    void init() {
        sessionStateManager.registerStateListener(this);
    }

    @PreDestroy
    void clear() {
        sessionStateManager.unregisterStateListener(this);
    }

    @Override
    public void workSessionUpdated(WorkSession workSession) {
        // One query serves both groups; an empty or null result ends the update before either
        // strategy is called.
        List<WorkSessionAction> workSessionActions = workSessionActionDao.findByWorkSessionId(workSession.getId());

        if (CollectionUtils.isEmpty(workSessionActions)) {
            log.debug("No WorkSessionActions for workSessionId {}. Skipping", workSession.getId());
            return;
        }

        // The order is fixed: for actions [DELETE_DOMAIN_TYPE, DELETE_DOMAIN_TYPE_COLLECTION,
        // DELETE_DOMAIN_TYPE] the first strategy gets the two type actions before the second
        // strategy gets the single collection action.
        executeDeleteDomainTypeActions(workSessionActions, workSession);
        executeDeleteDomainTypeCollectionActions(workSessionActions, workSession);

    }

    /**
     * Filters the full list with WorkSessionActionUtils.getByType and, when no action has that
     * type, logs at debug and returns, so this path never calls the strategy with an empty list.
     */
    private void executeDeleteDomainTypeActions(List<WorkSessionAction> workSessionActions, WorkSession workSession) {
        List<WorkSessionAction> deleteDomainTypeActions = WorkSessionActionUtils.getByType(workSessionActions, WorkSessionActionType.DELETE_DOMAIN_TYPE);

        if (CollectionUtils.isEmpty(deleteDomainTypeActions)) {
            log.debug("No WorkSessionActions with type {} for workSessionId {}. Skipping", WorkSessionActionType.DELETE_DOMAIN_TYPE.name(), workSession.getId());
            return;
        }

        deleteDomainTypeActionStrategy.execute(deleteDomainTypeActions, workSession);
    }

    private void executeDeleteDomainTypeCollectionActions(List<WorkSessionAction> workSessionActions, WorkSession workSession) {
        List<WorkSessionAction> deleteDomainTypeCollectionActions = WorkSessionActionUtils.getByType(workSessionActions, WorkSessionActionType.DELETE_DOMAIN_TYPE_COLLECTION);

        if (CollectionUtils.isEmpty(deleteDomainTypeCollectionActions)) {
            log.debug("No WorkSessionActions with type {} for workSessionId {}. Skipping", WorkSessionActionType.DELETE_DOMAIN_TYPE_COLLECTION.name(), workSession.getId());
            return;
        }

        deleteDomainTypeCollectionActionStrategy.execute(deleteDomainTypeCollectionActions, workSession);
    }

}
