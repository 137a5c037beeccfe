/*
 * Authentication failure raised when another user record already uses the same email.
 */
package pl.dormezo.mpp.ui.security.ad.exception;

import org.springframework.security.core.AuthenticationException;

public final class NotUniqueEmailException extends AuthenticationException {
	public NotUniqueEmailException(String message) {
		super(message);
	}
}
