/*
 * Logs users in through Spring Security and then requires the MPP_ACCESS right before reporting
 * success. The result is returned as an AuthResult with a localized message rather than an
 * exception. Password logins are rate-limited per login by a LoginAttemptHolder, and a separate
 * path authenticates by username alone. Every outcome is recorded through LoginEventService as
 * success, unauthorized access, bad credentials or inactive account. The outcome is stored in the
 * thread's SecurityContext, which the access check then reads back.
 */
package pl.dormezo.mpp.ui.security;

import com.google.common.collect.ImmutableSet;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.security.AuthResult;
import pl.dormezo.hyperon.common.security.LoginAttemptHolder;
import pl.dormezo.mpp.mp.service.security.LoginEventService;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.hyperon.common.security.SimpleAuthentication;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.security.ad.exception.EmptyFirstOrLastNameException;
import pl.dormezo.mpp.ui.security.ad.exception.InternalUserException;
import pl.dormezo.mpp.ui.security.ad.exception.NoRoleAssignedException;
import pl.dormezo.mpp.ui.security.ad.exception.NotUniqueEmailException;
import pl.dormezo.mpp.ui.security.ad.exception.NotUniqueLoginException;
import pl.dormezo.mpp.domain.LoginEvent;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.utils.Messages;

@Service
public class AccessGateway {

    private static final Logger log = LoggerFactory.getLogger(AccessGateway.class);

    private static final String UNAUTHORIZED_MESSAGE = Messages.message("authorization.unauthorized");

    /**
     * Failures whose message is shown to the user and which are stored as BAD_CREDENTIALS events.
     * Matching includes subclasses of these types.
     */
    private static final ImmutableSet<Class<? extends AuthenticationException>> AUTHENTICATION_EXCEPTIONS = ImmutableSet.of(BadCredentialsException.class,
                                                                                                                                                                 NoRoleAssignedException.class,
                                                                                                                                                                 NotUniqueEmailException.class,
                                                                                                                                                                 NotUniqueLoginException.class,
                                                                                                                                                                 InternalUserException.class,
                                                                                                                                                                 EmptyFirstOrLastNameException.class);

    private final AuthenticationManager authenticationManager;

    private final UserDetailsService userService;

    private final LoginEventService loginService;

    /**
     * Counts attempts per login; the limit and cool-down come from LoginConfiguration when the
     * gateway is built.
     */
    private final LoginAttemptHolder loginAttemptHolder;

    @Autowired
    public AccessGateway(AuthenticationManager authenticationManager, UserDetailsService userService, LoginEventService loginService, LoginConfiguration loginConfiguration) {
        this.authenticationManager = authenticationManager;
        this.userService = userService;
        this.loginService = loginService;
        this.loginAttemptHolder = new LoginAttemptHolder(loginConfiguration.getMaxLoginAttempts(), loginConfiguration.getCoolDown());
    }

    public AuthResult authenticate(String login, String password) {
        log.debug("Authenticate and role check for {}", login);
        // Blank input is rejected before the attempt limit is checked, so it never counts as an
        // attempt.
        if (StringUtils.isBlank(login) || StringUtils.isBlank(password)) {
            return new AuthResult(false, Messages.message("authorization.loginAndPasswordShouldBeFilled"));
        }

        // While the limit is reached, no authentication is tried and the caller only gets the
        // cool-down message.
        if (loginAttemptHolder.reachedAttemptsLimit(login)) {
            return createCoolDownAuthResult();
        }

        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(login, password);

        log.trace("Attempt to authenticate with token {} ", token);
        try {
            return authenticate(login, token);
        }
        catch (AuthenticationException e) {
            // Any AuthenticationException becomes a failed result; failures of other types are not
            // caught here.
            String message = getAuthExceptionMessage(login, e);
            return new AuthResult(false, message);
        }
    }

    private String getAuthExceptionMessage(String login, AuthenticationException e) {
        // The failure event is saved before the message is chosen, whatever the exception kind.
        saveFailureLoginEvent(login, e);

        String message;
        if (isKnownException(e)) {
            log.info("Authentication failed, reason:{}", e.getMessage());
            // Only an exception whose class is BadCredentialsException or a supertype of it gets
            // the generic incorrect-password text; the other known exceptions pass their own
            // message to the user.
            message = e.getClass().isAssignableFrom(BadCredentialsException.class) ? Messages.message("authorization.incorrectPassword") : e.getMessage();
        }
        else {
            // Unexpected exception types are logged with their stack trace and hidden behind the
            // incorrect-password text.
            log.warn("Authentication failed", e);
            message = Messages.message("authorization.incorrectPassword");
        }
        return message;
    }

    /**
     * The message is filled with the attempt limit and cool-down taken from the holder.
     */
    private AuthResult createCoolDownAuthResult() {
        return new AuthResult(false, Messages.message("authorization.login.attempt.cooldown",
                                                      loginAttemptHolder.getMaxAttempts(),
                                                      loginAttemptHolder.getFailureCoolDown()));
    }

    private AuthResult authenticate(String login, UsernamePasswordAuthenticationToken token) {
        // The attempt is counted before the manager runs, so a thrown failure still counts toward
        // the limit.
        loginAttemptHolder.incrementAttempt(login);

        Authentication authentication = authenticationManager.authenticate(token);
        // Clears any previous login so the access check below sees only the new authentication.
        SecurityContextHolder.clearContext();
        SecurityContextHolder.getContext().setAuthentication(authentication);
        Optional<MppUserDetails> userDetails = getCurrentUser();
        // Only full success resets the counter. Valid credentials without MPP_ACCESS still leave
        // the attempt counted.
        if (hasAccess()) {
            loginAttemptHolder.reset(login);
            userDetails.ifPresent(user -> saveSuccessLoginEvent(user.getUser()));
            return new AuthResult(true, Messages.message("authorization.passwordAndLoginMatch"));
        }
        // Valid credentials without the right are stored as UNAUTHORIZED_ACCESS, not as bad
        // credentials.
        userDetails.ifPresent(user -> saveFailureLoginEvent(user.getUser()));
        return new AuthResult(false, UNAUTHORIZED_MESSAGE);
    }

    private Optional<MppUserDetails> getCurrentUser() {
        return UserRoleChecker.currentUser();
    }

    private boolean isKnownException(AuthenticationException e) {
        Class clazz = e.getClass();
        if (isInstanceOfAuthenticationExceptions(clazz)) {
            return true;
        }
        // Listed exceptions match with their subclasses, while DisabledException matches only as
        // that class or a supertype of it.
        return clazz.isAssignableFrom(DisabledException.class);
    }

    /**
     * Sprawdza tylko czy użytkownik ma odpowiednie prawa.
     * Umożliwia zalogowanie innemu użytkownikowi.
     *
     * @param username login użytkownika
     * @return informacja czy zalogowano i komunikat
     */
    public AuthResult authenticateOmittingPassword(String username) {
        log.debug("Only role checking for {}", username);
        try {
            // No password is checked. The loaded user is put straight into the context, so the
            // access decision rests only on that user's rights.
            UserDetails userDetails = userService.loadUserByUsername(username);
            SecurityContextHolder.clearContext();
            SecurityContextHolder.getContext().setAuthentication(new SimpleAuthentication(userDetails));

            // Reads back the user just placed in the context. If it is not an MppUserDetails, the
            // result is unauthorized with no event saved.
            return getCurrentUser().map(user -> authorizeUser(user, username))
                    .orElseGet(() -> new AuthResult(false, UNAUTHORIZED_MESSAGE));
        }
        catch (Exception e) {
            // Every exception, including an unknown username, ends as unauthorized. An event is
            // stored only for the exception kinds saveFailureLoginEvent recognises.
            saveFailureLoginEvent(username, e);
            log.warn("Authentication fail: {}", e.getMessage());
            return new AuthResult(false, UNAUTHORIZED_MESSAGE);
        }
    }

    /**
     * Uwierzytelnia na podstawie {@link MppUserDetails} i sprawdza role
     *
     * @param user     obiekt UserDetails utworzony na podstawie z usera z dto
     * @param username do komunikatów
     * @return AuthResult wynik uwirzygodnienia
     */
    public AuthResult authorizeUser(MppUserDetails user, String username) {
        // hasAccess reads the thread's SecurityContext, not the user argument, so the caller must
        // already have placed this user's authentication there.
        try {
            if (hasAccess()) {
                saveSuccessLoginEvent(user.getUser());
                return new AuthResult(true, Messages.message("authorization.passwordAndLoginMatch"));
            }
            saveFailureLoginEvent(user.getUser());
            return new AuthResult(false, UNAUTHORIZED_MESSAGE);
        }
        catch (Exception e) {
            // The username is used because user may not be usable when the failure came from it.
            saveFailureLoginEvent(username, e);
            log.warn("Authorization failed: {}", e.getMessage());
            return new AuthResult(false, UNAUTHORIZED_MESSAGE);
        }
    }

    /**
     * Judged on the authentication currently held in the SecurityContext.
     */
    private boolean hasAccess() {
        return UserRoleChecker.hasRight(SystemRights.MPP_ACCESS.name());
    }

    private void saveSuccessLoginEvent(SystemUser user) {
        loginService.saveLoginEvent(user, LoginEvent.Type.SUCCESS);
    }

    /**
     * Used when authentication succeeded but the MPP_ACCESS right is missing.
     */
    private void saveFailureLoginEvent(SystemUser user) {
        loginService.saveLoginEvent(user, LoginEvent.Type.UNAUTHORIZED_ACCESS);
    }

    private void saveFailureLoginEvent(String username, Exception e) {
        try {
            // The user is loaded again by login, because the event needs the stored SystemUser and
            // the exception does not carry it.
            MppUserDetails mppUser = (MppUserDetails) userService.loadUserByUsername(username);
            // AccountStatusException is checked first, so disabled or locked accounts are stored
            // as ACCOUNT_INACTIVE. Any other exception type stores no event.
            if (e instanceof AccountStatusException) {
                loginService.saveLoginEvent(mppUser.getUser(), LoginEvent.Type.ACCOUNT_INACTIVE);
            }
            else if (isInstanceOfAuthenticationExceptions(e.getClass())) {
                loginService.saveLoginEvent(mppUser.getUser(), LoginEvent.Type.BAD_CREDENTIALS);
            }
        }
        catch (UsernameNotFoundException ex) {
            // An unknown login cannot be linked to a user, so the failure is only logged.
            log.error("username:{} not found", ex.getMessage());
        }
    }

    private boolean isInstanceOfAuthenticationExceptions(Class clazz) {
        // Matches the listed classes and every subclass of them.
        return AUTHENTICATION_EXCEPTIONS.stream().anyMatch(e -> e.isAssignableFrom(clazz));
    }
}
