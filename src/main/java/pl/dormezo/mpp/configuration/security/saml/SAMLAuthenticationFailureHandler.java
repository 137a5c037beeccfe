/*
 * Answers a failed authentication with HTTP 401 and a plain-text body made from the exception
 * message, writing straight to the response instead of redirecting.
 */
package pl.dormezo.mpp.configuration.security.saml;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

class SAMLAuthenticationFailureHandler implements AuthenticationFailureHandler {

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException {
        // The status is set before the writer is obtained, because writing the body can commit the
        // response and a status set after that would be lost.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.getWriter().write("Authentication failure: " + exception.getMessage());
    }
}
