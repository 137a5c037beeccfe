package pl.dormezo.mpp.configuration.security;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class UserNotLoggedException extends HyperonRuntimeException {

    /**
     * Default message used when no more specific text is given.
     */
    public UserNotLoggedException() {
        this("user not logged in");
    }

    public UserNotLoggedException(String msg) {
        super(msg);
    }
}
