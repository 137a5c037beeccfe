/*
 * Switches the current user's domain profile. It stores the profile as the DOMAIN_PROFILE
 * preference, then refreshes the logged-in details from the returned user and its cache entry.
 */
package pl.dormezo.mpp.integration.service.push;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

@Component
class ProfileChanger {
  private UserManagementService userManagementService;
  private UsersCacheManager userCache;


  @Autowired
  ProfileChanger(UserManagementService userManagementService, UsersCacheManager userCache) {
    this.userManagementService = userManagementService;
    this.userCache = userCache;
  }

  /** changes the profile of the current user and refreshes its details */
  void changeProfile(String profile) {
    // Without a current user nothing changes and no error is raised.
    UserRoleChecker.currentUser().ifPresent(details -> {
      SystemUser user = userManagementService.modifyOrCreateSystemUserPreference(details.getUsername(), "DOMAIN_PROFILE", profile);
      // The refresh keeps the in-session details in line with the stored preference.
      details.refresh(user, userCache.getUserCacheEntry(user.getLogin()));
    });
  }
}
