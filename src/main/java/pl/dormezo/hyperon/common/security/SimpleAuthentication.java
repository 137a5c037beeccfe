/*
 * Wraps already-loaded UserDetails as an authenticated Spring Security token that carries the
 * user's authorities, has the details as principal and holds no credentials.
 */
package pl.dormezo.hyperon.common.security;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Authenticated token for a user loaded without checking a password.
 */
public class SimpleAuthentication extends AbstractAuthenticationToken {

    private final UserDetails userDetails;

    public SimpleAuthentication(UserDetails userDetails) {
        super(userDetails.getAuthorities());
        this.userDetails = userDetails;
        // Set after super, so the token is authenticated as soon as it is built; no password is
        // checked.
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return userDetails;
    }
}
