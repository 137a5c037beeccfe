/*
 * Sets up JPA persistence for licenses by importing the repository configuration, enabling Spring
 * Data JPA repositories in the repositories package, and registering the mapper as a bean.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa;

import io.oblevik.core.license.infrastructure.persistence.jpa.repositories.LicenseJPAPersistenceRepositoriesConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Import(LicenseJPAPersistenceRepositoriesConfiguration.class)
@EnableJpaRepositories("io.oblevik.core.license.infrastructure.persistence.jpa.repositories")
public class LicenseJPAPersistenceConfiguration {

    /**
     * The mapper has no fields, so a single shared bean can serve every caller.
     */
    @Bean
    LicenseJPAMapper licenseJPAMapper(){
        return new LicenseJPAMapper();
    }
}
