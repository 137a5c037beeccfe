/*
 * Implements the outbound port for loading a license by id, fetching the entity through the JPA
 * repository and converting it with the mapper.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByIdRepository;
import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAMapper;

import javax.validation.constraints.NotNull;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class FindByIdRepository implements FindLicenseByIdRepository {
    private final LicenseJPAMapper licenseJPAMapper;
    private final LicenseJPARepository licenseJPARepository;

    @Override
    public Optional<SignedLicense> findById(@NotNull Integer id) {
        // A missing id gives an empty Optional and the mapper is never called.
        return licenseJPARepository.findById(id).map(licenseJPAMapper::mapToDomain);
    }
}
