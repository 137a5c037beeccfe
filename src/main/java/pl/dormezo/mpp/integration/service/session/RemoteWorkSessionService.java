package pl.dormezo.mpp.integration.service.session;

import pl.dormezo.mpp.integration.model.session.HyperonApiWorkSessionResponse;

public interface RemoteWorkSessionService {

    /**
     * Null when no session has the id.
     */
    HyperonApiWorkSessionResponse getSessionDetails(int sid);

    HyperonApiWorkSessionResponse createSession(int ttlSeconds);
}
