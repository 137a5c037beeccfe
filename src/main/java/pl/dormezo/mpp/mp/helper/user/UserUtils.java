/*
 * Stores a preferred profile for the logged-in user and then refreshes that user's session
 * details. The public method looks up the current user's details, has the user service save the
 * profile under the "DOMAIN_PROFILE" preference key, and then rebuilds the details from the
 * returned user and that login's cache entry.
 */
package pl.dormezo.mpp.mp.helper.user;

import java.util.Comparator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

@Component
public class UserUtils {
    /**
     * Orders users by login, so a null login would throw during sorting.
     */
    public static final Comparator<SystemUser> userLoginComparator = Comparator.comparing(SystemUser::getLogin);
    private UserManagementService userManagementService;
    private UsersCacheManager userCache;

    @Autowired
    public UserUtils(UserManagementService userManagementService,
                     UsersCacheManager userCache){
        this.userManagementService = userManagementService;
        this.userCache = userCache;
    }

    public void updateCurrentUserPreferredProfile(String profile) {
        // When no user is logged in, the Optional is empty and nothing is saved.
        UserRoleChecker.currentUser()
                .ifPresent(details -> updatePreferredProfile(profile, details));
    }

    private void updatePreferredProfile(String profile, MppUserDetails details) {
        SystemUser user = userManagementService.modifyOrCreateSystemUserPreference(details.getUser(), "DOMAIN_PROFILE", profile);
        // Refreshes only after the save, using the user the service returned rather than the one
        // held in the details.
        details.refresh(user, userCache.getUserCacheEntry(user.getLogin()));
    }


}
