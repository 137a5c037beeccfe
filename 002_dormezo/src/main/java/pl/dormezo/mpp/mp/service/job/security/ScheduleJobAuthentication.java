package pl.dormezo.mpp.mp.service.job.security;

import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * Identity of the scheduled system jobs ("scheduler"), always authenticated, without authorities.
 */
public class ScheduleJobAuthentication extends AbstractAuthenticationToken {

    public static final String SCHEDULER = "scheduler";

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
        return SCHEDULER;
    }
}
