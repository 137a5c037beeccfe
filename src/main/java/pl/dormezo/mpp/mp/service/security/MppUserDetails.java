/*
 * Adapts a system user and its cached rights and preferences to Spring Security's UserDetails
 * contract. Login and password come from the SystemUser, authorities and rights checks come from
 * the UserCacheEntry, and account-state flags come from an optional additional holder that
 * overrides the defaults when present. All three fields are transient, so they are null after
 * deserialization. Every rights, authority and preference lookup treats a missing cache entry as
 * no rights and no value. The password and username getters, and the locked check when no holder
 * is set, dereference the user directly.
 */
package pl.dormezo.mpp.mp.service.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;

public class MppUserDetails implements UserDetails {

    private static final long serialVersionUID = -449783697128600774L;

    /**
     * Matching is by prefix, so any right name beginning with these letters counts as a parameter
     * write right in hasAnyParamWriteRight, not only the bare name itself.
     */
    private static final String PARAM_WRITE_RIGHT_PREFIX = "PAR_W";
    private static final String HYPERON_STUDIO_MODIFICATION_RIGHT_PREFIX = "HYPERON_STUDIO_MODIFICATION";

    // do not serialize
    private transient SystemUser user;
    // do not serialize
    private transient UserCacheEntry userCacheEntry;
    // custom properties used to override default spring security account state checks
    private transient UserDetailsAdditionalHolder userDetailsAdditionalHolder;

    public static MppUserDetails createMppUserDetails(SystemUser user, UserCacheEntry userCacheEntry) {
        return new MppUserDetails(user, userCacheEntry, null);
    }

    public static MppUserDetails createMppUserDetailsWithAdditionalDetails(SystemUser user, UserCacheEntry userCacheEntry, UserDetailsAdditionalHolder userDetailsAdditionalHolder) {
        return new MppUserDetails(user, userCacheEntry, userDetailsAdditionalHolder);
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // A new list is built on each call from the cached right names. With no cache entry the
        // user has no authorities at all.
        List<GrantedAuthority> authorities = new ArrayList<>();
        if (userCacheEntry == null) {
            return authorities;
        }

        for (String right : userCacheEntry.getRights()) {
            authorities.add(new SimpleGrantedAuthority(right));
        }

        return authorities;
    }

    /**
     * Get UI user preference from {@link UserCacheEntry}
     */
    public Optional<SystemUserPreference> getPreference(String userPreference) {
        if (userCacheEntry == null) {
            return Optional.empty();
        }

        // A blank value (null, empty or whitespace only) is treated the same as an absent
        // preference, so callers never receive an empty-valued preference.
        String value = userCacheEntry.getPreference(userPreference);
        if (StringUtils.isBlank(value)) {
            return Optional.empty();
        }

        SystemUserPreference result = new SystemUserPreference();
        result.setKey(userPreference);
        result.setValue(value);
        return Optional.of(result);
    }

    /**
     * Replaces the user and cache entry on this same instance. The additional holder is left
     * unchanged, so overridden account-state checks still apply afterwards.
     */
    public void refresh(SystemUser userUpdated, UserCacheEntry userCacheEntry) {
        this.user = userUpdated;
        this.userCacheEntry = userCacheEntry;
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getLogin();
    }

    @Override
    public boolean isAccountNonExpired() {
        // Without a holder the account is never reported as expired; with one, the holder alone
        // decides.
        return userDetailsAdditionalHolder == null || userDetailsAdditionalHolder.isAccountNonExpired();
    }

    @Override
    public boolean isAccountNonLocked() {
        // Unlike the other state flags, the default is not simply true. Without a holder the
        // account counts as unlocked only when the user's status is ACTIVE, so any other status,
        // such as a blocked one, locks it.
        return userDetailsAdditionalHolder != null ? userDetailsAdditionalHolder.isAccountNonLocked() : user.getStatus() == UserStatus.ACTIVE;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return userDetailsAdditionalHolder == null ||  userDetailsAdditionalHolder.isCredentialsNonExpired();
    }

    @Override
    public boolean isEnabled() {
        return userDetailsAdditionalHolder == null || userDetailsAdditionalHolder.isEnabled();
    }

    public boolean hasRight(String right) {
        return userCacheEntry != null && userCacheEntry.hasRight(right);
    }

    /**
     * This and the next three methods deny when userCacheEntry is absent, like hasRight.
     */
    private boolean canReadAnyACParam() {
        return userCacheEntry != null && userCacheEntry.canReadAnyACParam();
    }

    private boolean canReadNoACParam() {
        return userCacheEntry != null && userCacheEntry.canReadNoACParams();
    }

    boolean canReadAnyParam() {
        // Reading parameters is allowed if either the AC-parameter check or the non-AC-parameter
        // check passes.
        return canReadAnyACParam() || canReadNoACParam();
    }

    boolean hasAnyParamWriteRight() {
        // Scans the full rights collection on each call and stops at the first match.
        return userCacheEntry != null && userCacheEntry.getRights().stream()
                .anyMatch(right -> right.startsWith(PARAM_WRITE_RIGHT_PREFIX));
    }

    boolean hasHyperonStudioModificationRight() {
        return userCacheEntry != null && userCacheEntry.getRights().stream()
                .anyMatch(right -> right.startsWith(HYPERON_STUDIO_MODIFICATION_RIGHT_PREFIX));
    }

    public UserCacheEntry getUserCacheEntry() {
        return userCacheEntry;
    }

    /**
     * A null holder here means the default account-state checks are used, exactly as
     * createMppUserDetails produces.
     */
    public MppUserDetails(SystemUser user, UserCacheEntry userCacheEntry, UserDetailsAdditionalHolder userDetailsAdditionalHolder) {
        this.user = user;
        this.userCacheEntry = userCacheEntry;
        this.userDetailsAdditionalHolder = userDetailsAdditionalHolder;
    }

    public SystemUser getUser() {
        return user;
    }

    public void setUser(SystemUser user) {
        this.user = user;
    }
}
