/*
 * Cleans up parameters when a work session they belong to is rejected. After construction the bean
 * registers itself with the work session service as the listener for PARAMETER elements, so that
 * service calls performOperation with a session id, a parameter id and the session's new status.
 * Only the REJECTED status leads to any work. In that case the parameter's element in the session
 * is looked up, and unless its operation is DELETE, the parameter is deleted from storage and
 * evicted from the parameter cache.
 */
package pl.dormezo.mpp.mp.service.parameter.worksession.listener;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionElementListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
@RequiredArgsConstructor
@Slf4j
public class ParameterWorkSessionElementListenerImpl implements WorkSessionElementListener {

    private final WorkSessionService workSessionService;
    private final MpCrudService2 crudService;
    private final ParamCacheManager paramCacheManager;

    /**
     * Register this as element listener when component and all required dependencies are initialized
     */
    @PostConstruct
    public void registerAsListeners() {
        // Registration waits for @PostConstruct so that all constructor-injected services are set
        // before the work session service can call back into this bean.
        workSessionService.registerElementListener(MpElementType.PARAMETER, this);
    }

    @Override
    public void performOperation(int workSessionId, int id, WorkSessionStatus status) {
        // Every status other than REJECTED is a no-op for parameters.
        if (status == WorkSessionStatus.REJECTED) {
            log.debug("session status is rejected, deleting all parameters with UPDATE and CREATE operation");
            deleteParameter(workSessionId, id);
        }
    }

    private void deleteParameter(int workSessionId, int parameterId) {
        WorkSession session = workSessionService.get(workSessionId);
        WorkSessionElement element = session.findElement(MpElementType.PARAMETER, parameterId);

        // A rejected DELETE leaves the stored parameter untouched. Any other operation, such as
        // the CREATE or UPDATE mentioned in the log, has its parameter removed.
        if (element.getOperation() != MpOperation.DELETE) {
            log.debug("removing parameter:{} from work session:{}", parameterId, workSessionId);
            crudService.deleteParameter(parameterId);
            // The cache is evicted after the store deletion, so the removed parameter is not still
            // served from the cache.
            paramCacheManager.remove(parameterId);
        } else {
            log.debug("parameter:{} has DELETE status, ignoring", parameterId);
        }
    }
}
