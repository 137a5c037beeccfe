/*
 * Spring Security authentication exception that carries only a message, with no cause.
 */
package pl.dormezo.mpp.configuration.security.saml;

import org.springframework.security.core.AuthenticationException;

class SAMLAttributeNotFoundException extends AuthenticationException {

	SAMLAttributeNotFoundException(String msg) {
		super(msg);
	}
}
