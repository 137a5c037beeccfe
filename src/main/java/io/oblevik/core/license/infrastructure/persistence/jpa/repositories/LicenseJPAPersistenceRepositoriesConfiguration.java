/*
 * Wires each outbound license port of the domain to a JPA-backed adapter as a Spring bean. Every
 * factory method receives the shared LicenseJPARepository, and all of them except the delete
 * adapter also receive the LicenseJPAMapper. The adapters therefore read and write the same table
 * through one repository.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.domain.ports.outbound.DeleteLicensesByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.FindActiveLicenseRepository;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByNumberRepository;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;
import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAMapper;

import org.springframework.context.annotation.Bean;

public class LicenseJPAPersistenceRepositoriesConfiguration {
    @Bean
    DeleteLicensesByIdRepository deleteLicensesByIdJPARepositoryAdapter(LicenseJPARepository licenseJPARepository) {
        // Built from the repository alone, without the mapper.
        return new DeleteAllByIdRepository(licenseJPARepository);
    }

    @Bean
    FindLicenseByIdRepository findLicenseByIdJPARepositoryAdapter(LicenseJPAMapper licenseJPAMapper, LicenseJPARepository licenseJPARepository) {
        return new FindByIdRepository(licenseJPAMapper, licenseJPARepository);
    }

    @Bean
    SaveLicenseRepository saveLicenseJPARepositoryAdapter(LicenseJPAMapper licenseJPAMapper, LicenseJPARepository licenseJPARepository) {
        return new SaveRepository(licenseJPAMapper, licenseJPARepository);
    }

    /**
     * FindActiveRepository and SaveRepository are package-private, so they can only be created
     * from within this package. Callers depend on the returned port types instead.
     */
    @Bean
    FindActiveLicenseRepository findActiveLicenseRepository(LicenseJPAMapper licenseJPAMapper, LicenseJPARepository licenseJPARepository) {
        return new FindActiveRepository(licenseJPAMapper, licenseJPARepository);
    }

    @Bean
    FindLicenseByNumberRepository findLicenseByNumberRepository(LicenseJPAMapper licenseJPAMapper,
                                                                LicenseJPARepository licenseJPARepository) {
        return new FindLicenseByNumberJPARepository(licenseJPAMapper, licenseJPARepository);
    }
}
