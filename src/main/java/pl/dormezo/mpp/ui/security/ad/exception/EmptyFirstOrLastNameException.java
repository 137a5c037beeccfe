/*
 * Authentication failure for a directory user whose first or last name is blank.
 */
package pl.dormezo.mpp.ui.security.ad.exception;

import org.springframework.security.core.AuthenticationException;

public class EmptyFirstOrLastNameException extends AuthenticationException {
	public EmptyFirstOrLastNameException(String message) {
		super(message);
	}
}
