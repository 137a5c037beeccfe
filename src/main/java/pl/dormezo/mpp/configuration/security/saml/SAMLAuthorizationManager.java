/*
 * Decides whether an authentication may use the application. It first checks that the
 * authentication is a non-null, authenticated ExpiringUsernameAuthenticationToken, then asks the
 * access gateway to authorize the principal and returns its success flag. A failed check is logged
 * at trace level and returns false without calling the gateway. The bean exists only when
 * SAMLCondition matches.
 */
package pl.dormezo.mpp.configuration.security.saml;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.security.core.Authentication;
import org.springframework.security.providers.ExpiringUsernameAuthenticationToken;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.AuthResult;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.ui.security.AccessGateway;

@Component
@Conditional(SAMLCondition.class)
public class SAMLAuthorizationManager {

    private static final Logger log = LoggerFactory.getLogger(SAMLAuthorizationManager.class);

    private final AccessGateway accessGateway;

    public boolean authorize(Authentication authentication) {
        if (!isAuthenticated(authentication)) {
            return false;
        }

        return tryAuthorize(authentication);
    }

    private boolean isAuthenticated(Authentication authentication) {
        if (Objects.isNull(authentication)) {
            log.trace("Cannot authorize, authentication is null.");
            return false;
        }

        // Only this token type passes, so any other Authentication is rejected even if it is
        // authenticated.
        if (!(authentication instanceof ExpiringUsernameAuthenticationToken)) {
            log.trace("Cannot authorize, authentication is of not expected type {}.", authentication.getClass().getName());
            return false;
        }

        boolean authenticated = authentication.isAuthenticated();
        if (!authenticated) {
            log.trace("Cannot authorize, user is not authenticated");
            return false;
        }

        return true;
    }

    private boolean tryAuthorize(Authentication authentication) {
        // The cast expects the principal to be MppUserDetails, which is why the SAML provider
        // keeps the user-details object as its principal; any other principal type throws
        // ClassCastException here.
        MppUserDetails principal = (MppUserDetails) authentication.getPrincipal();
        // The same principal supplies both the details and the username that the gateway checks.
        AuthResult authResult = accessGateway.authorizeUser(principal, principal.getUsername());
        log.trace("Authorization, isSuccess={}.", authResult.isSuccess());
        return authResult.isSuccess();
    }

    public SAMLAuthorizationManager(AccessGateway accessGateway) {
        this.accessGateway = accessGateway;
    }
}
