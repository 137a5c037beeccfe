/*
 * Answers per-profile read, write, import and studio-modification checks for the current user by
 * looking up that user's entry in the users cache and testing right names as strings. Read and
 * write checks pass on the matching ALL right or else need a prefixed profile right. Import and
 * studio checks need a named system right from the general rights set, plus a write check. A
 * missing cache entry gives an empty set.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.domain.SystemRights;

@Service
public class AccessByProfileServiceImpl implements AccessByProfileService {

   public static final String READ_ACCESS_PREFIX = "PROD_R_";
   public static final String WRITE_ACCESS_PREFIX = "PROD_W_";

   private final UsersCacheManager userCache;

   @Autowired
   public AccessByProfileServiceImpl(UsersCacheManager userCache) {
      this.userCache = userCache;
   }

   @Override
   public boolean isReadRight(String profile) {
      return rightControl(profile, true);
   }

   @Override
   public boolean isWriteRight(String profile) {
      return rightControl(profile, false);
   }

   @Override
   public boolean containsImportAndWriteRights(String profile) {
      return containsImportRight(profile) && rightControl(profile, false);
   }

   @Override
   public boolean containsHyperonStudioModificationAndWriteRights(String profile) {
         return containsHyperonStudioModification(profile) && rightControl(profile, false);
   }



   private boolean rightControl(String profile, boolean read) {
      // Passes !read so that read=true fetches the read set and read=false the write set.
      Set<String> myAccessRight = findAllControllingAccessByProfile(!read);
      // PROD_R_ALL or PROD_W_ALL grants the right for any profile, including a blank one.
      if (myAccessRight.contains(read ? SystemRights.PROD_R_ALL.name() : SystemRights.PROD_W_ALL.name())) {
         return true;
      }
      if (StringUtils.isNotBlank(profile)) {
         // For example, a write check on profile "X" looks for "PROD_W_X" in the write rights set.
         String categoryRight = (read ? READ_ACCESS_PREFIX : WRITE_ACCESS_PREFIX) + profile;
         return myAccessRight.contains(categoryRight);
      }
      // A null or blank profile without an ALL right still returns true here.
      return true;
   }

   private boolean containsImportRight(String profile) {
      Set<String> myAccessRight = findImportRightsByProfile();
      return isAccessRightsContainsSystemRight(profile, myAccessRight, SystemRights.SUPERPACK_IMPORT);
   }

   private boolean containsHyperonStudioModification(String profile) {
         // Uses the same general rights set as the import check.
         Set<String> myAccessRight = findImportRightsByProfile();
         return isAccessRightsContainsSystemRight(profile, myAccessRight, SystemRights.HYPERON_STUDIO_MODIFICATION);
   }

   private boolean isAccessRightsContainsSystemRight(String profile, Set<String> accessRight, SystemRights systemRight) {
      // A blank profile fails here whatever the rights set holds, so both combined checks return
      // false for it even though rightControl alone would return true.
      return StringUtils.isNotBlank(profile) && accessRight.contains(systemRight.name());
   }

   private Set<String> findAllControllingAccessByProfile(boolean write) {
      UserCacheEntry cachedData = userCache
            .getUserCacheEntry(LoginHelper.getCurrentUserName());
      // With no cached entry, the empty set makes every ALL and profile-right lookup fail.
      if (cachedData == null) {
         return new HashSet<>();
      } else {
         if (write) {
            return cachedData.getDomainWriteRights();
         } else {
            return cachedData.getDomainReadRights();
         }
      }
   }

   private Set<String> findImportRightsByProfile() {
      UserCacheEntry cachedData = userCache.getUserCacheEntry(LoginHelper.getCurrentUserName());
      return cachedData != null ? cachedData.getRights() : new HashSet<>();
   }
}
