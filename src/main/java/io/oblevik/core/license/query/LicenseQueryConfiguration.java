/*
 * Wires the license query side: one mapper instance is shared by both queries, both read from the
 * same JPA repository, and they are exposed behind a single LicenseQueryRepository bean.
 */
package io.oblevik.core.license.query;

import io.oblevik.core.license.infrastructure.persistence.jpa.repositories.LicenseJPARepository;

import org.springframework.context.annotation.Bean;

public class LicenseQueryConfiguration {

    @Bean
    public LicenseQueryRepository licenseQueryRepository(LicenseJPARepository licenseJPARepository) {
        LicenseQueryMapper licenseQueryMapper = new LicenseQueryMapper();
        return new LicenseQueryRepository(new FindByIdQuery.Query(licenseQueryMapper, licenseJPARepository),
                new FindAllQuery.Query(licenseQueryMapper, licenseJPARepository));
    }
}
