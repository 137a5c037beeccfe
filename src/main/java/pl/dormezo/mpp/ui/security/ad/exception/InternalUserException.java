/*
 * Authentication failure raised when the login already belongs to a non-external user.
 */
package pl.dormezo.mpp.ui.security.ad.exception;

import org.springframework.security.core.AuthenticationException;

public class InternalUserException extends AuthenticationException {
	public InternalUserException(String message) {
		super(message);
	}
}
