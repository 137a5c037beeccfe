/*
 * Spring Security authentication exception that carries only a message, with no cause.
 */
package pl.dormezo.mpp.configuration.security.saml;

import org.springframework.security.core.AuthenticationException;

class SAMLHyperonRoleNotFound extends AuthenticationException {

    SAMLHyperonRoleNotFound(String msg) {
        super(msg);
    }
}
