package pl.dormezo.hyperon.core.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

import pl.dormezo.hyperon.common.security.OblevikUserDetailsService;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.dao.UserManagementDao;
import pl.dormezo.hyperon.common.security.mapper.SystemUserMapper;
import pl.dormezo.hyperon.license.LicenseConfiguration;

/**
 * Scans JPA repositories in both DAO packages and pulls in the license configuration alongside the
 * core beans.
 */
@Configuration
@EnableJpaRepositories(basePackages = {"pl.dormezo.mpp.dao", "pl.dormezo.mpp.mp.dao"})
@Import(LicenseConfiguration.class)
public class OblevikCoreConfiguration {

    // @Primary makes this the user details service injected when more than one bean of this type
    // exists.
    @Primary
    @Bean
    public OblevikUserDetailsService oblevikUserDetailsService(final UserManagementDao usersManagementDao,
                                                             final UsersCacheManager userCache,
                                                             final SystemUserMapper userMapper) {

        return new OblevikUserDetailsService(usersManagementDao, userCache, userMapper);
    }
}
