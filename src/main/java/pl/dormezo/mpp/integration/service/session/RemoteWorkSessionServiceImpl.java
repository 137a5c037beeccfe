/*
 * Exposes work sessions to remote callers. Each method passes the call to the injected
 * WorkSessionService, either looking a session up by id or creating a backend session with a
 * lifetime in seconds. It then maps the result to the API response through a new
 * WorkSessionConverter.
 */
package pl.dormezo.mpp.integration.service.session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.integration.model.session.HyperonApiWorkSessionResponse;
import pl.dormezo.mpp.integration.model.session.WorkSessionConverter;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
public class RemoteWorkSessionServiceImpl implements RemoteWorkSessionService {

    private final WorkSessionService workSessionService;

    @Autowired
    public RemoteWorkSessionServiceImpl(WorkSessionService workSessionService) {
        this.workSessionService = workSessionService;
    }

    @Override
    public HyperonApiWorkSessionResponse getSessionDetails(int sid) {
        return new WorkSessionConverter().toDto(workSessionService.get(sid));
    }

    @Override
    public HyperonApiWorkSessionResponse createSession(int ttlSeconds) {
        // No range check is made on ttlSeconds here; the value reaches createBackendSession as
        // given.
        return new WorkSessionConverter().toDto(workSessionService.createBackendSession(ttlSeconds));
    }

}
