/*
 * Returns the id of the current user's work session over REST, creating a session when the user
 * has none. The single handler asks WorkSessionService for the session, puts only its id into the
 * response and answers 200 OK. Debug lines before and after the call record the current user name.
 */
package pl.dormezo.mpp.integration.controller;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.workSession.local.HyperonApiGetOrCreateSessionResponse;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Slf4j
@RestController
public class LocalWorkSessionControllerImpl implements LocalWorkSessionController {

    /**
     * Set once through the constructor; the controller keeps no other state.
     */
    private final WorkSessionService workSessionService;

    @Autowired
    public LocalWorkSessionControllerImpl(WorkSessionService workSessionService) {
        this.workSessionService = workSessionService;
    }

    @Override
    public ResponseEntity<HyperonApiGetOrCreateSessionResponse> getOrCreate() {
        log.debug("API call: localWorkSession#create, currentUser:{}", LoginHelper.getCurrentUserName());

        // true asks for a session to be created when the current user has none; the result is
        // dereferenced at once, so it must not be null.
        WorkSession session = workSessionService.getWorkSession(true);
        HyperonApiGetOrCreateSessionResponse response = new HyperonApiGetOrCreateSessionResponse(session.getId());

        log.debug("API call: localWorkSession#create ended,user:{}, result:{}", LoginHelper.getCurrentUserName(), response);

        // The status is fixed at 200 whenever the method returns; any failure from the service
        // leaves as an exception instead.
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
}
