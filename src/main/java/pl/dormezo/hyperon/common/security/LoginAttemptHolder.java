/*
 * Tracks, per login, how many attempts were recorded and when the last one was, in a concurrent
 * map. reachedAttemptsLimit reads the record and may expire it, incrementAttempt adds to it, and
 * reset forgets it.
 */
package pl.dormezo.hyperon.common.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Counts login attempts per login. Once a login has used maxAttempts attempts it is refused until
 * failureCoolDown minutes have passed since its last attempt; then the count starts again.
 */
public class LoginAttemptHolder {

    private final int maxAttempts;
    private final int failureCoolDown;
    private final Map<String, Attempts> attempts = new ConcurrentHashMap<>();

    public LoginAttemptHolder(int maxAttempts, int failureCoolDown) {
        this.maxAttempts = maxAttempts;
        this.failureCoolDown = failureCoolDown;
    }

    public boolean reachedAttemptsLimit(String login) {
        Attempts a = attempts.get(login);
        // For example, with maxAttempts 3, a login with 2 recorded attempts is not blocked.
        if (a == null || a.count < maxAttempts) {
            return false;
        }
        // The cool-down runs from the last recorded attempt; once it has passed, the record is
        // dropped and counting restarts.
        if (System.currentTimeMillis() - a.last >= TimeUnit.MINUTES.toMillis(failureCoolDown)) {
            // Removes only this exact record, keeping one that another thread has just replaced.
            attempts.remove(login, a);
            return false;
        }
        return true;
    }

    public void incrementAttempt(String login) {
        // compute is atomic per key, so concurrent attempts each add one.
        attempts.compute(login, (k, a) -> new Attempts(a == null ? 1 : a.count + 1, System.currentTimeMillis()));
    }

    public void reset(String login) {
        attempts.remove(login);
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getFailureCoolDown() {
        return failureCoolDown;
    }

    private static final class Attempts {
        private final int count;
        private final long last;

        private Attempts(int count, long last) {
            this.count = count;
            this.last = last;
        }
    }
}
