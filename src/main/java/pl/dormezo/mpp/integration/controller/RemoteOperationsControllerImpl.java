/*
 * REST controller for remote work session operations: it creates a backend session and returns its
 * id, delegates publish and reject to WorkSessionController, and truncates or adds parameter rows
 * inside a session named by sid. Row operations look the session up, bind it to SessionManager for
 * the duration of the call, resolve the parameter id within that session, run the change through
 * MpCrudService2 and unbind in a finally block. A missing session ends the call with an exception
 * before anything is bound.
 */
package pl.dormezo.mpp.integration.controller;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.objects.HyperonElementIdentifier;
import pl.dormezo.mpp.integration.model.objects.HyperonParameterData;
import pl.dormezo.mpp.integration.model.objects.MpServiceResult;
import pl.dormezo.mpp.integration.model.objects.SessionMessage;
import pl.dormezo.mpp.integration.service.parameter.ParameterResolver;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Work session and parameter row operations on a session named by sid; publish and reject are
 * those of /workSession.
 */
@Slf4j
@RestController
public class RemoteOperationsControllerImpl implements RemoteOperationsController {

    /**
     * Creates and looks up work sessions by id.
     */
    private final WorkSessionService workSessionService;
    /**
     * Publish and reject are forwarded here so they behave exactly as the /workSession endpoints.
     */
    private final WorkSessionController workSessionController;
    /**
     * Turns a parameter identifier into the id of the parameter to modify within a session.
     */
    private final ParameterResolver parameterResolver;
    private final MpCrudService2 mpCrudService;

    /**
     * Constructor injection of the four collaborators.
     */
    public RemoteOperationsControllerImpl(WorkSessionService workSessionService, WorkSessionController workSessionController,
                                          ParameterResolver parameterResolver, MpCrudService2 mpCrudService) {
        this.workSessionService = workSessionService;
        this.workSessionController = workSessionController;
        this.parameterResolver = parameterResolver;
        this.mpCrudService = mpCrudService;
    }

    /**
     * The request body is the session lifetime in seconds; only the new session's id is returned.
     */
    @Override
    public int createWorkSession(@RequestBody Integer ttlSeconds) {
        log.debug("API call: remote createWorkSession, currentUser={}", LoginHelper.getCurrentUserName());
        return workSessionService.createBackendSession(ttlSeconds).getId();
    }

    /**
     * Pure delegation; the message body is optional and may be null.
     */
    @Override
    public MpServiceResult publishWorkSession(@PathVariable int sid, @RequestBody(required = false) SessionMessage message) {
        return workSessionController.publishWorkSession(sid, message);
    }

    @Override
    public MpServiceResult rejectWorkSession(@PathVariable int sid, @RequestBody(required = false) SessionMessage message) {
        return workSessionController.rejectWorkSession(sid, message);
    }

    /**
     * Truncates the rows of the parameter named by the identifier inside session sid.
     */
    @Override
    public MpServiceResult truncateRows(@PathVariable int sid, @RequestBody HyperonElementIdentifier identifier) {
        log.debug("API call: remote truncateRows, sid={}, parameter={}", sid, identifier);
        // Looked up before binding, so an unknown sid fails without touching SessionManager.
        WorkSession session = getSession(sid);
        // Binding makes the session visible to code that reads it from SessionManager during the
        // resolve and truncate calls.
        SessionManager.bind(session);
        try {
            // The resolver call passes false as its third argument; addRows uses the two-argument
            // overload instead.
            mpCrudService.truncateRows(session, parameterResolver.obtainPidForModification(session, identifier, false));
            return new MpServiceResult(MpServiceResult.SUCCESS, "rows truncated");
        } finally {
            SessionManager.unbind();
        }
    }

    /**
     * Appends the given rows to the parameter named in the payload, inside session sid.
     */
    @Override
    public MpServiceResult addRows(@PathVariable int sid, @RequestBody HyperonParameterData parameterData) {
        log.debug("API call: remote addRows, sid={}, parameter={}", sid, parameterData.getParameterIdentifier());
        WorkSession session = getSession(sid);
        SessionManager.bind(session);
        try {
            // The parameter id is resolved after binding, within the same session as the insert.
            int pid = parameterResolver.obtainPidForModification(session, parameterData.getParameterIdentifier());
            mpCrudService.addRows(session, pid, parameterData.getRows());
            return new MpServiceResult(MpServiceResult.SUCCESS, "rows added");
        } finally {
            SessionManager.unbind();
        }
    }

    /**
     * Converts a null lookup into an exception naming the sid, e.g. "no active workSession found
     * for sid: 7".
     */
    private WorkSession getSession(int sid) {
        WorkSession session = workSessionService.get(sid);
        if (session == null) {
            throw new OblevikRuntimeException("no active workSession found for sid: " + sid);
        }
        return session;
    }
}
