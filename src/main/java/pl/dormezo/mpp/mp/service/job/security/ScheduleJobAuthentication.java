package pl.dormezo.mpp.mp.service.job.security;

import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.authentication.AbstractAuthenticationToken;

import pl.dormezo.hyperon.common.utils.LoginHelper;

/**
 * Identity of the scheduled system jobs: the studio's own system user, so that its rights apply; always
 * authenticated, without authorities.
 */
public class ScheduleJobAuthentication extends AbstractAuthenticationToken {

    public ScheduleJobAuthentication() {
        super(Collections.<GrantedAuthority>emptyList());
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return "";
    }

    @Override
    public Object getPrincipal() {
        return LoginHelper.getSystemUsername();
    }
}
