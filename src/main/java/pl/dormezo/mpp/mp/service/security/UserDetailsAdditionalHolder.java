package pl.dormezo.mpp.mp.service.security;

import lombok.Value;

/**
 * Account state given by an external directory; when present it replaces the checks of
 * {@link MppUserDetails}.
 */
@Value
public class UserDetailsAdditionalHolder {
    boolean accountNonExpired;
    boolean accountNonLocked;
    boolean credentialsNonExpired;
    boolean enabled;
}
