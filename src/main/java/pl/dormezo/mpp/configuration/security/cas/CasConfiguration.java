/*
 * Holds the CAS endpoints read from server.cas, server.cas.logout and server.cas.login; because
 * the fields are final, Lombok generates getters only.
 */
package pl.dormezo.mpp.configuration.security.cas;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Data
public final class CasConfiguration {

    /**
     * This is the base URL for the ticket validator; logoutUrl is passed to the access-denied
     * view, and loginUrl is the prefix of the service redirect.
     */
    private final String ticketValidatorUrl;
    private final String logoutUrl;
    private final String loginUrl;

    public CasConfiguration(@Value("${server.cas}") String ticketValidatorUrl,
                            @Value("${server.cas.logout}") String logoutUrl,
                            @Value("${server.cas.login}") String loginUrl) {
        this.ticketValidatorUrl = ticketValidatorUrl;
        this.logoutUrl = logoutUrl;
        this.loginUrl = loginUrl;
    }
}
