/*
 * Exposes parameter and work-session operations: reading the user's session id, adding a parameter
 * to the session, publishing or rejecting it, truncating or adding rows of a parameter by id, and
 * reading parameter metadata. Adding, publishing and rejecting first run the parameter watcher
 * synchronously, and the row calls first ask ParameterManager to reload the parameter if needed.
 * After these steps, the real work is delegated to the injected services. Row and session calls
 * answer with an MpServiceResult holding 1 on success, or 0 when addRows gets no rows data.
 * Metadata answers carry an HTTP status chosen from the request and the service result.
 */
package pl.dormezo.mpp.integration.controller;

import java.util.Arrays;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import io.oblevik.runtime.engine.util.Printer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.objects.HyperonParameterRowsData;
import pl.dormezo.mpp.integration.model.objects.MpServiceResult;
import pl.dormezo.mpp.integration.model.parameter.HyperonParameterMetadataRequest;
import pl.dormezo.mpp.integration.model.parameter.HyperonParameterMetadataResponse;
import pl.dormezo.mpp.integration.service.ParameterService;
import pl.dormezo.mpp.integration.service.parameter.RequestExampleFactory;
import pl.dormezo.mpp.integration.util.HyperonApiJsonBuilder;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.watcher.ParamWatcher;

@Slf4j
@RestController
public class ParameterControllerImpl implements ParameterController {

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private MpCrudService2 mpCrudService;

    @Autowired
    private ParameterManager parameterManager;

    @Autowired
    private MppFacade facade;

    @Autowired
    private ParamWatcher paramWatcher;

    @Autowired
    private ParameterService parameterService;

    @Autowired
    private HyperonApiJsonBuilder jsonBuilder;

    /**
     * Built directly rather than injected; in this class it only supplies the example body shown
     * in the bad-request message for a missing metadata request.
     */
    private RequestExampleFactory requestExampleFactory = new RequestExampleFactory();


    /**
     * @return id of existing or created user work session
     */
    @Deprecated
    @Override
    public int getWorkSession() {
        // The result of getWorkSession(true) is dereferenced without a null check, whereas publish
        // and reject pass false and check for null.
        int sid = workSessionService.getWorkSession(true).getId();
        log.debug("Active session: {}, currentUser={}", sid, LoginHelper.getCurrentUserName());
        return sid;
    }

    /**
     * adds a parameter to workSession
     *
     * @param paramCode parameter code that should be added to ws
     * @return workSessionId in which given pc was added
     */
    @Override
    public int addParameterToWorkSession(@PathVariable String paramCode) {
        log.debug("API call: addParameterToWorkSession, currentUser={}, paramCode={}",
                LoginHelper.getCurrentUserName(), paramCode);
        // The watcher sync runs before the service call, in the request thread, so its duration
        // adds to this request's time; if it throws, the done line below is not logged.
        forceParamWatcher();
        try {
            return parameterService.addParameterToWorkSession(paramCode);
        } finally {
            log.debug("API call: done addParameterToWorkSession");
        }
    }

    @Deprecated
    @Override
    public MpServiceResult truncateRows(@PathVariable("paramId") int pid) {
        log.debug("API call: truncateRows, pid={}", pid);
        // The parameter is reloaded if needed before any rows change, the same order addRows
        // follows.
        parameterManager.reloadIfNeeded(pid);
        mpCrudService.truncateRows(pid);
        return new MpServiceResult(1, "rows truncated");
    }

    @Deprecated
    @Override
    public MpServiceResult addRows(@PathVariable("paramId") int pid, @RequestBody HyperonParameterRowsData rowsData) {

        // The guard skips building the printed rows when debug is off, because print is evaluated
        // as an argument before log.debug could discard it.
        if (log.isDebugEnabled()) {
            log.debug("API call: addRows, pid={}, rows={}", pid, print(rowsData));
        }

        // A null body returns code 0 and leaves the parameter untouched, with no reload and no row
        // change.
        if (Objects.isNull(rowsData)) {
            return new MpServiceResult(0, "rows data not given or couldn't be parsed");
        }

        parameterManager.reloadIfNeeded(pid);
        mpCrudService.addRows(pid, rowsData.getRows());
        return new MpServiceResult(1, "rows added");
    }

    private String print(HyperonParameterRowsData rowsData) {
        if (rowsData != null) {
            // The mapper renders Object[] rows with Arrays.toString and returns null for anything
            // else.
            return Printer.print(rowsData.getRows(), "rows data", 8,
                    obj -> (obj instanceof Object[]) ? Arrays.toString((Object[]) obj) : null);
        }
        return null;
    }

    @Deprecated
    @Override
    public MpServiceResult publishWorkSession() {
        log.debug("API call: publishWorkSession, currentUser={}", LoginHelper.getCurrentUserName());
        forceParamWatcher();
        try {
            // With false, a null return means no active session and raises
            // OblevikRuntimeException, so the facade is never asked to publish.
            WorkSession workSession = workSessionService.getWorkSession(false);
            if (workSession == null) {
                throw new OblevikRuntimeException("no active workSession found for user: " + LoginHelper.getCurrentUserName());
            }
            facade.publishWorkSession(workSession.getId());
            return new MpServiceResult(1, "workSession published");
        } finally {
            log.debug("API call: done publishWorkSession");
        }
    }

    @Deprecated
    @Override
    public MpServiceResult rejectWorkSession() {
        log.debug("API call: rejectWorkSession, currentUser={}", LoginHelper.getCurrentUserName());
        forceParamWatcher();
        try {
            WorkSession workSession = workSessionService.getWorkSession(false);
            if (workSession == null) {
                throw new OblevikRuntimeException("no active workSession found for user: " + LoginHelper.getCurrentUserName());
            }
            // Rejection passes null as the second argument and takes the profile code from the
            // current login rather than from the session.
            workSessionService.rejectWorkSession(workSession.getId(), null, LoginHelper.getCurrentProfileCode());
            return new MpServiceResult(1, "workSession rejected");
        } finally {
            log.debug("API call: done rejectWorkSession");
        }
    }

    @Override
    public ResponseEntity<HyperonParameterMetadataResponse> getParameterMetadata(@RequestBody(required = false) HyperonParameterMetadataRequest request) {

        if (log.isDebugEnabled()) {
            log.debug("API call: get parameter's metadata, request:{}, currentUser:{}", request, LoginHelper.getCurrentUserName());
        }

        // A null body, allowed because the body is optional, short-circuits to a 400 response
        // built from the example request without calling the service.
        if (request == null) {
            return resolveEmptyMetadataRequest();
        }

        HyperonParameterMetadataResponse parameterMetadataResponse =
                parameterService.getParameterMetadata(request.getSid() == null ? 0 : request.getSid(), request.getParameterIdentifier());

        if (log.isDebugEnabled()) {
            log.debug("API call: get parameter's metadata, request:{}, currentUser:{}, result:{}",
                    request, LoginHelper.getCurrentUserName(), parameterMetadataResponse);
        }

        return resolveMetadataResponse(parameterMetadataResponse);
    }

    private ResponseEntity<HyperonParameterMetadataResponse> resolveEmptyMetadataRequest() {
        HyperonParameterMetadataResponse response = new HyperonParameterMetadataResponse()
                .withErrorMessage(jsonBuilder.getBadRequestFormatMessage(requestExampleFactory.getMetadataRequestExample()));
        return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
    }

    private ResponseEntity<HyperonParameterMetadataResponse> resolveMetadataResponse(HyperonParameterMetadataResponse response) {
        // The service's own error flag maps to 412 PRECONDITION_FAILED; every other result is 200
        // OK.
        return response.isErrorResult() ? new ResponseEntity<>(response, HttpStatus.PRECONDITION_FAILED)
                : new ResponseEntity<>(response, HttpStatus.OK);
    }

    private void forceParamWatcher() {
        log.debug("forcing param watcher...");
        // Wall-clock milliseconds around watch() are only logged; an exception from watch()
        // propagates to the caller before any service work starts.
        long t = System.currentTimeMillis();
        paramWatcher.watch();
        log.debug("param watcher sync finished, time={}", System.currentTimeMillis() - t);
    }
}
