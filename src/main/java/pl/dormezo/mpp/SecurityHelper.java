/*
 * Static wrappers around the SecurityContextHolder's current strategy for setting, clearing and
 * reading the security context, plus a way to install a fixed scheduler identity.
 */
package pl.dormezo.mpp;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.mp.service.job.security.ScheduleJobAuthentication;

/*Helper class to work with security context*/
public final class SecurityHelper {
    /**
     * Throws, so even a reflective call cannot create an instance.
     */
    private SecurityHelper() {
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }
    public static void setSecurityContext(SecurityContext sc) {
        SecurityContextHolder.getContextHolderStrategy().setContext(sc);
    }
    public static void resetSecurityContext() {
        SecurityContextHolder.getContextHolderStrategy().clearContext();
    }

    /**
     * Returns null only when the holder has no strategy; otherwise it returns whatever the
     * strategy provides.
     */
    public static SecurityContext getSecurityContext() {
        SecurityContext sc = null;

        if (SecurityContextHolder.getContextHolderStrategy() != null) {
            sc = SecurityContextHolder.getContextHolderStrategy().getContext();
        }

        return sc;
    }

    @SuppressWarnings({"NullableProblems"})
    public static void setSchedulerContext() {
        SecurityHelper.setSecurityContext(new SecurityContext() {
            @Override
            public Authentication getAuthentication() {
                return new ScheduleJobAuthentication();
            }

            @Override
            public void setAuthentication(Authentication authentication) {
                //DO NOTHING
            }
        });
    }
}
