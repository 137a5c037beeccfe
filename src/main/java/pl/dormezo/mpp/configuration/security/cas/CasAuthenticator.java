/*
 * Logs a Vaadin user in through a CAS server. authenticate checks a ticket request parameter with
 * the CAS server and passes the returned principal name to AccessGateway for a login without a
 * password. Without a valid ticket, it accepts an existing Spring Security login or redirects to
 * the CAS login page. In both steps the service URL is the current page address with its ticket
 * parameter removed, and every step needs a current Vaadin UI.
 */
package pl.dormezo.mpp.configuration.security.cas;

import com.vaadin.server.Page;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.UI;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.AuthResult;
import pl.dormezo.mpp.ui.security.AccessDeniedView;
import pl.dormezo.mpp.ui.security.AccessGateway;

@Component
@Conditional(CasCondition.class)
@Slf4j
public class CasAuthenticator {
    private final AccessGateway accessGateway;
    private final String casTicketValidatorUrl;
    private final String casLogoutUrl;
    private final String casLoginUrl;
    private final String mppHomeUrl;

    @Autowired
    public CasAuthenticator(AccessGateway accessGateway, CasConfiguration casConfiguration,
                            @Value("${mpp.url}") String mppHomeUrl) {
        this.accessGateway = accessGateway;
        this.casTicketValidatorUrl = casConfiguration.getTicketValidatorUrl();
        this.casLogoutUrl = casConfiguration.getLogoutUrl();
        this.casLoginUrl = casConfiguration.getLoginUrl();
        this.mppHomeUrl = mppHomeUrl;
    }

    public boolean authenticate(VaadinRequest request) {
        try {
            if (isTicketToValidate(request)) {
                Assertion assertion = validateTicket(request);
                // A null assertion means the ticket failed validation and the session is already
                // closed; control then drops to the login checks below.
                if (assertion != null) {
                    AuthResult authResult = accessGateway.authenticateOmittingPassword(assertion.getPrincipal().getName());
                    if (authResult.isSuccess()) {
                        return true;
                    } else {
                        UI.getCurrent().setContent(new AccessDeniedView(casLogoutUrl));
                        return false;
                    }
                }
            }
            if (isAuthenticated()) {
                return true;
            }

            redirectToLoginPage();
            return false;
        } catch (UsernameNotFoundException e) {
            log.error("User not found: " + e.getMessage(), e);
            UI.getCurrent().setContent(new AccessDeniedView(casLogoutUrl));
            return false;
        } catch (Exception e) {
            // Any other failure, including one from the CAS client or from AccessGateway, is
            // rethrown unchecked with the original exception as its cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * When the request carries a ticket, this points the page at the configured home URL and
     * returns true, so the next load has no ticket parameter; otherwise it returns false and
     * leaves the page alone.
     */
    public boolean redirectToHomePageIfCasTicketInParameters(VaadinRequest request) {
        if (isTicketToValidate(request)) {
            log.debug("redirecting to mpp home page: {}", mppHomeUrl);
            getPage().setLocation(mppHomeUrl);
            return true;
        }
        return false;
    }

    /**
     * An anonymous token counts as not logged in.
     */
    private boolean isAuthenticated() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && !(authentication instanceof AnonymousAuthenticationToken);
    }

    private void redirectToLoginPage() {
        String pageURL = getPagePublicURL();

        // The page URL is percent-encoded so that its own ? and & stay inside the service value;
        // for example, /app?x=2 becomes service=%2Fapp%3Fx%3D2.
        String redirectURL = casLoginUrl + "?service=" + URLEncoder.encode(pageURL, StandardCharsets.UTF_8);

        UI.getCurrent().getPage().setLocation(redirectURL);
    }

    private boolean isTicketToValidate(VaadinRequest request) {
        return getTicket(request) != null;
    }

    private String getTicket(VaadinRequest request) {
        return request.getParameter("ticket");
    }

    private Assertion validateTicket(VaadinRequest request) {
        String ticket = getTicket(request);
        if (ticket == null) {
            return null;
        }
        // The service URL must equal the one sent to the login page, so the ticket is stripped
        // from it the same way.
        String pageURL = getPagePublicURL();

        try {
            Cas20ServiceTicketValidator ticketValidator = new Cas20ServiceTicketValidator(casTicketValidatorUrl);
            return ticketValidator.validate(ticket, pageURL);
        } catch (TicketValidationException e) {
            log.error("" + e.getMessage(), e);
            UI.getCurrent().getSession().close();
            return null;
        }
    }

    private String getPagePublicURL() {
        URI location = getPage().getLocation();
        String pageURL = location.toString();
        pageURL = removeParamFromURL(pageURL, "ticket");
        return pageURL;
    }

    private String removeParamFromURL(String url, String paramName) {
        // Example: /app?ticket=ST-1&x=2 becomes /app?&x=2 here and /app?x=2 after the next line,
        // while /app?a=1&ticket=ST-1 becomes /app?a=1& and loses the trailing & below. Only the
        // first occurrence is removed.
        url = url.replaceFirst("([?&]{1})(" + paramName + "=[^&]*|" + paramName + ")(&?)", "$1$3");
        url = url.replaceFirst("\\?&", "?");
        url = url.replaceFirst("\\?$|&$", "");
        return url;
    }

    private Page getPage() {
        return UI.getCurrent().getPage();
    }

}
