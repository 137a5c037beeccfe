/*
 * Authentication failure raised when another user record already holds the same login.
 */
package pl.dormezo.mpp.ui.security.ad.exception;

import org.springframework.security.core.AuthenticationException;

public final class NotUniqueLoginException extends AuthenticationException {
	public NotUniqueLoginException(String message) {
		super(message);
	}
}
