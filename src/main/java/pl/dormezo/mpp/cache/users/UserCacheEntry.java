package pl.dormezo.mpp.cache.users;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import pl.dormezo.mpp.domain.SystemRights;

/**
 * Rights (codes of the rights of all the user's roles) and preferences of one user. Id 0 means no
 * user has the login.
 */
@Getter
@Setter
public class UserCacheEntry {

    private static final String DOMAIN_READ_PREFIX = "PROD_R_";
    private static final String DOMAIN_WRITE_PREFIX = "PROD_W_";
    private static final String PROFILE_PREFERENCE = "DOMAIN_PROFILE";

    private int id;
    private String login;
    private Set<String> rights = new HashSet<>();
    private Map<String, String> preferences = new ConcurrentHashMap<>();

    public boolean hasRight(String right) {
        return rights.contains(right);
    }

    public String getPreference(String key) {
        return preferences.get(key);
    }

    public void addPreference(String key, String value) {
        preferences.put(key, value);
    }

    /**
     * The profile chosen by the user (DOMAIN_PROFILE preference).
     */
    public String getCurrentProfile() {
        return getPreference(PROFILE_PREFERENCE);
    }

    /** PROD_R_ALL and PROD_R_ rights of single profiles. */
    public Set<String> getDomainReadRights() {
        return withPrefix(DOMAIN_READ_PREFIX);
    }

    public Set<String> getDomainWriteRights() {
        return withPrefix(DOMAIN_WRITE_PREFIX);
    }

    /** PAR_R, PAR_R_ALL and PAR_R_CAT_ rights of single categories. */
    public Set<String> getCategoryReadRights() {
        return withPrefix(SystemRights.PAR_R.name());
    }

    public Set<String> getCategoryWriteRights() {
        return withPrefix(SystemRights.PAR_W.name());
    }

    /**
     * Parameters of access-controlled categories: all of them or those of one category at least.
     */
    public boolean canReadAnyACParam() {
        return hasRight(SystemRights.PAR_R_ALL.name()) || !withPrefix(SystemRights.PAR_R_CAT_.name()).isEmpty();
    }

    /**
     * Parameters without an access-controlled category.
     */
    public boolean canReadNoACParams() {
        return hasRight(SystemRights.PAR_R.name()) || hasRight(SystemRights.PAR_R_ALL.name());
    }

    private Set<String> withPrefix(String prefix) {
        return rights.stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toSet());
    }
}
