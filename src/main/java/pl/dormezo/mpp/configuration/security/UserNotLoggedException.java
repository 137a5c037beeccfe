/*
 * Exception for a missing login; the no-argument constructor supplies the message "user not logged
 * in".
 */
package pl.dormezo.mpp.configuration.security;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class UserNotLoggedException extends OblevikRuntimeException {

    public UserNotLoggedException() {
        this("user not logged in");
    }

    public UserNotLoggedException(String msg) {
        super(msg);
    }
}
