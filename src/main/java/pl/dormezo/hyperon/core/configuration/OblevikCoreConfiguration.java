/*
 * Spring configuration for the core module. It scans two DAO packages for JPA repositories, pulls
 * in the license configuration, and defines the user details repository built from the user
 * management DAO, the user cache and the mapper, together with the SQL dialect template.
 */
package pl.dormezo.hyperon.core.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

import pl.dormezo.mpp.mp.service.security.UserDetailRepository;
import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.dao.user.UserManagementDao;
import pl.dormezo.mpp.mapper.SystemUserMapper;
import io.oblevik.core.license.LicenseConfiguration;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

@Configuration
@EnableJpaRepositories(basePackages = {"pl.dormezo.mpp.dao", "pl.dormezo.mpp.mp.dao"})
@Import(LicenseConfiguration.class)
public class OblevikCoreConfiguration {

    // @Primary makes this bean the one injected when more than one UserDetailRepository candidate
    // exists.
    @Primary
    @Bean
    public UserDetailRepository oblevikUserDetailsService(final UserManagementDao usersManagementDao,
                                                             final UsersCacheManager userCache,
                                                             final SystemUserMapper userMapper) {

        return new UserDetailRepository(usersManagementDao, userCache, userMapper);
    }

    // The SQL template of the runtime's dialect, for the DAOs that build their SQL from @table/$column tokens.
    @Bean
    public DialectTemplate dialectTemplate() {
        return DialectRegistry.getDialectTemplate();
    }
}
