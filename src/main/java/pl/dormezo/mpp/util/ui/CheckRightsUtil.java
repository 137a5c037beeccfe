/*
 * Static check of the current user's right to write role configuration; the constructor throws so
 * the class cannot be instantiated.
 */
package pl.dormezo.mpp.util.ui;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;

public final class CheckRightsUtil {

    private CheckRightsUtil() {
        throw new UnsupportedOperationException();
    }

    public static boolean hasSysConfigRolesWRight() {
        return UserRoleChecker.hasRight(SystemRights.SYSCONFIG_ROLES_W.name());
    }
}
