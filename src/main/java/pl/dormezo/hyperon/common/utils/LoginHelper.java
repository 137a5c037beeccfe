package pl.dormezo.hyperon.common.utils;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;

/**
 * Reads the user of the current security context.
 */
public final class LoginHelper {

    /** User preference that holds the profile chosen by the user (see UserUtils). */
    private static final String PROFILE_PREFERENCE = "DOMAIN_PROFILE";

    private LoginHelper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Login of the authenticated user, or null when the context holds no authentication.
     */
    public static String getCurrentUserName() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth == null ? null : auth.getName();
    }

    /**
     * The profile the current user last chose, or null when no user is logged in, none was chosen, or
     * the context is a scheduled job's (its principal is a login, not the user's details).
     */
    public static String getCurrentProfileCode() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && !(auth.getPrincipal() instanceof MppUserDetails)) {
            return null;
        }
        return UserRoleChecker.currentUser()
                .flatMap(user -> user.getPreference(PROFILE_PREFERENCE))
                .map(SystemUserPreference::getValue)
                .orElse(null);
    }

    /** Login of the studio's own system user (a row of the user table), used for automatic login. */
    public static final String SYSTEM_USERNAME = "system";

    public static String getSystemUsername() {
        return SYSTEM_USERNAME;
    }
}
