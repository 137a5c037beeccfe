/*
 * Undoes a rejected work session's changes to functions. Once the bean is constructed, it
 * registers itself with WorkSessionService for the FUNCTION element type. On each callback it acts
 * only when the status is REJECTED.
 */
package pl.dormezo.mpp.mp.service.function.worksession.listener;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionElementListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Slf4j
@Service
@AllArgsConstructor
public class FunctionWorkSessionElementListenerImpl implements WorkSessionElementListener {

    private final WorkSessionService workSessionService;
    private final MpCrudService2 crudService;
    private final FunctionCacheManager functionCacheManager;

    /**
     * Runs after injection, so workSessionService is available; without this registration the
     * service would never call this listener.
     */
    @PostConstruct
    public void registerAsListeners() {
        workSessionService.registerElementListener(MpElementType.FUNCTION, this);
    }

    @Override
    public void performOperation(int workSessionId, int id, WorkSessionStatus status) {
        if (status == WorkSessionStatus.REJECTED) {
            log.debug("session status is rejected, deleting all functions with UPDATE and CREATE operation");
            removeFunction(workSessionId, id);
        }
    }

    /**
     * Looks up the session's element record for the function. Any operation other than DELETE
     * means the function is deleted through crudService and then evicted from the function cache.
     * An element with a DELETE operation is left as is.
     */
    private void removeFunction(int workSessionId, int functionId) {
        var session = workSessionService.get(workSessionId);
        var element = session.findElement(MpElementType.FUNCTION, functionId);
        if(element.getOperation() != MpOperation.DELETE) {
            log.debug("removing function:{} from work session:{}", functionId, workSessionId);
            crudService.deleteFunction(functionId);
            functionCacheManager.remove(functionId);
        } else {
            log.debug("function:{} has DELETE status, ignoring", functionId);
        }
    }
}
