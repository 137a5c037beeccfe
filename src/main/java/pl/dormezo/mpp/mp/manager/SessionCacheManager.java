/*
 * Returns one Session per session id, creating it from the id on first request and returning the
 * same instance after that.
 */
package pl.dormezo.mpp.mp.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class SessionCacheManager {

    private final Map<Integer, Session> sessionMap = new ConcurrentHashMap<>();

    public Session getSession(int sid) {
        return sessionMap.computeIfAbsent(sid, Session::new);
    }
}
