/*
 * Removes flows created or changed in a work session when that session is rejected. After
 * construction it registers itself with the work session service for FLOW elements. On each
 * callback with REJECTED status it looks up the flow's session element and, unless its operation
 * is DELETE, deletes the function and evicts it from the function cache. Any other status is
 * ignored.
 */
package pl.dormezo.mpp.mp.service.flow.worksession.listener;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionElementListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
@Slf4j
@RequiredArgsConstructor
public class FlowWorkSessionElementListenerImpl implements WorkSessionElementListener {

    @PostConstruct
    public void registerAsListeners() {
        // @PostConstruct runs after constructor injection, so workSessionService is already set
        // when registration happens.
        workSessionService.registerElementListener(MpElementType.FLOW, this);
    }

    @Override
    public void performOperation(int workSessionId, int id, WorkSessionStatus status) {
        if(status == WorkSessionStatus.REJECTED) {
            log.debug("session status is rejected, deleting all flows with UPDATE and CREATE operation");
            removeFunction(workSessionId, id);
        }
    }

    private void removeFunction(int workSessionId, int flowId){
        WorkSession session = workSessionService.get(workSessionId);
        // The session element's operation decides the action, so the flow id must exist as a FLOW
        // element in that session.
        WorkSessionElement we = session.findElement(MpElementType.FLOW, flowId);
        if(we.getOperation() != MpOperation.DELETE) {
            log.debug("removing flow:{} from work session:{}", flowId, workSessionId);
            // The store delete is followed by cache eviction, so later cache lookups by this id do
            // not return the removed flow.
            crudService.deleteFunction(flowId);
            functionCacheManager.remove(flowId);
        } else {
            // Flows whose session operation is DELETE are left untouched; nothing is deleted for
            // them.
            log.debug("flow:{} has DELETE status, ignoring", flowId);
        }
    }

    private final WorkSessionService workSessionService;
    private final MpCrudService2 crudService;
    private final FunctionCacheManager functionCacheManager;
}
