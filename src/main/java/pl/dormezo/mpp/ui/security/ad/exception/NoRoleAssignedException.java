/*
 * Authentication failure raised when the directory returns no group membership attribute.
 */
package pl.dormezo.mpp.ui.security.ad.exception;

import org.springframework.security.core.AuthenticationException;

public final class NoRoleAssignedException extends AuthenticationException {
	public NoRoleAssignedException(String message) {
		super(message);
	}
}
