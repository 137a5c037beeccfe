/*
 * Resolves a SAML-authenticated principal to a local user and returns its user details. The NameID
 * is lowercased and looked up ignoring case. A match is updated from the assertion, otherwise a
 * new user is created. The result is wrapped together with its user cache entry. Exceptions from
 * validation or role lookup propagate out of loadUserBySAML and end the login.
 */
package pl.dormezo.mpp.configuration.security.saml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

@Component
@Conditional(SAMLCondition.class)
class SAMLUserDetailsService implements org.springframework.security.saml.userdetails.SAMLUserDetailsService {
    private static final Logger log = LoggerFactory.getLogger(SAMLUserDetailsService.class);

    private final UsersCacheManager userCache;
    private final UserManagementService userManagementService;
    private final SAMLSystemUserCreator samlSystemUserCreator;

    public Object loadUserBySAML(SAMLCredential credential) throws UsernameNotFoundException {

        String login = credential.getNameID().getValue().toLowerCase();
        SystemUser systemUser = userManagementService.getUserByLoginWithIgnoreCase(login)
                .map(user -> samlSystemUserCreator.update(user, credential, login))
                .orElseGet(() -> samlSystemUserCreator.create(credential, login));

        // After update or create the stored login equals the lowercased NameID, so the cache entry
        // is fetched by that form, e.g. "JSmith" becomes "jsmith".
        return MppUserDetails.createMppUserDetails(systemUser, userCache.getUserCacheEntry(systemUser.getLogin()));
    }

    public SAMLUserDetailsService(UsersCacheManager userCache,
            UserManagementService userManagementService, SAMLSystemUserCreator samlSystemUserCreator) {
        this.userCache = userCache;
        this.userManagementService = userManagementService;
        this.samlSystemUserCreator = samlSystemUserCreator;
    }

}
