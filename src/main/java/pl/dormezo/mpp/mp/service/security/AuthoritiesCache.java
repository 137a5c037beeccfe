/*
 * Keeps one shared GrantedAuthority per rights code. It preloads these when the class loads from
 * SystemRights, leaving out the two access control tag rights, and creates any others on demand.
 */
package pl.dormezo.mpp.mp.service.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import pl.dormezo.mpp.domain.SystemRights;

final class AuthoritiesCache {

    private static final Map<String, GrantedAuthority> authoritiesByCode = new ConcurrentHashMap<>();

    static {
        for (SystemRights value : SystemRights.values()) {
            if (isNotAccessControlTagRight(value)) {
                authoritiesByCode.put(value.name(), new SimpleGrantedAuthority(value.name()));
            }
        }
    }

    /**
     * Throwing here means no instance can be created, even reflectively.
     */
    private AuthoritiesCache() {
        throw new UnsupportedOperationException();
    }

    static GrantedAuthority getAuthority(String rightsCode) {
        // Unknown codes, including the two excluded rights, are created and stored on first
        // request; a null code makes ConcurrentHashMap throw.
        return authoritiesByCode.computeIfAbsent(rightsCode, SimpleGrantedAuthority::new);
    }

    private static boolean isNotAccessControlTagRight(SystemRights value) {
        return SystemRights.PAR_W_CAT_ != value && SystemRights.PAR_R_CAT_ != value;
    }
}
