/*
 * Looks up a user by login for Spring Security authentication and returns it as MppUserDetails.
 * The JPA entity is loaded through the user management DAO inside a transaction. It is then mapped
 * to a SystemUser DTO and paired with that login's entry from the users cache. No additional
 * holder is attached, so the account-state checks use the MppUserDetails defaults, including the
 * ACTIVE status test for locking.
 */
package pl.dormezo.mpp.mp.service.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.dao.user.UserManagementDao;
import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.mapper.SystemUserMapper;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

/**
 * Fasada dla implementacji autentykacji użytkownika gwarantuje
 * zwrócenie obiektu implementującego {@link org.springframework.security.core.userdetails.UserDetails} dla zalogowanego
 * użytkownika.
 */
@Component("userDetailsService")
public class UserDetailRepository implements UserDetailsService {
    private static final Logger log = LoggerFactory.getLogger(UserDetailRepository.class);

    private final UserManagementDao usersManagementDao;
    private final UsersCacheManager userCache;
    private final SystemUserMapper userMapper;
    @Autowired
    public UserDetailRepository(UserManagementDao usersManagementDao, UsersCacheManager userCache, SystemUserMapper userMapper) {
        this.usersManagementDao = usersManagementDao;
        this.userCache = userCache;
        this.userMapper = userMapper;
    }

    /**
     * Metoda interfejsu UserDetailsService wyszukuje w magazynie obiektu UserDetails
     * (implementującego UserDetails) o podanym username (login).
     */
    @Transactional
    @Override
    public MppUserDetails loadUserByUsername(String login) throws UsernameNotFoundException {
        log.trace("enter loadUserByUsername(login={})", login);

        SystemUserJPA u = usersManagementDao.findByLogin(login);
        // An unknown login is reported with UsernameNotFoundException carrying the login, as the
        // UserDetailsService contract expects, and no details object is built.
        if (u == null) {
            throw new UsernameNotFoundException(login);
        }
        SystemUser user = userMapper.toDto(u);
        // The cache entry is looked up by the same login string. If the cache yields null, the
        // returned details carry no authorities and fail every rights check.
        return MppUserDetails.createMppUserDetails(user, userCache.getUserCacheEntry(login));
    }
}
