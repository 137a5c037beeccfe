package pl.dormezo.mpp.cache.users;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads what the user cache holds: a user's rights through the roles, the preferences, and the
 * last change of any user.
 */
@Repository
@Transactional(readOnly = true)
public class UserJdbcDao {

    @PersistenceContext
    private EntityManager em;

    /**
     * An entry with id 0 when no user has the login.
     */
    public UserCacheEntry getUserRights(String login) {
        UserCacheEntry entry = new UserCacheEntry();
        entry.setLogin(login);
        em.createQuery("select u.id from SystemUserJPA u where u.login = :login", Integer.class)
                .setParameter("login", login).getResultList().stream().findFirst().ifPresent(entry::setId);
        List<String> rights = em.createQuery("select distinct ri.code from SystemUserJPA u join u.roles ro join ro.rights ri "
                + "where u.login = :login", String.class).setParameter("login", login).getResultList();
        entry.setRights(new HashSet<>(rights));
        return entry;
    }

    /**
     * Replaces the entry's preferences with the stored ones.
     */
    public void getUserPreferences(UserCacheEntry entry) {
        ConcurrentHashMap<String, String> preferences = new ConcurrentHashMap<>();
        em.createQuery("select p.key, p.value from SystemUserPreferenceJPA p where p.user.id = :id", Object[].class)
                .setParameter("id", entry.getId()).getResultList()
                .forEach(row -> {
                    if (row[0] != null && row[1] != null) {
                        preferences.put((String) row[0], (String) row[1]);
                    }
                });
        entry.setPreferences(preferences);
    }

    public Date getLastUpdate() {
        return em.createQuery("select max(u.lastUpdate) from SystemUserJPA u", Date.class).getSingleResult();
    }
}
