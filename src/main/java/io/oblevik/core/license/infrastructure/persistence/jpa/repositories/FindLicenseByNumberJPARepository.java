/*
 * Looks a license up by its license number and returns it as a domain License, or an empty
 * Optional when no row has that number.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.domain.model.License;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByNumberRepository;
import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAMapper;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FindLicenseByNumberJPARepository implements FindLicenseByNumberRepository {

    private final LicenseJPAMapper licenseJPAMapper;
    private final LicenseJPARepository licenseJPARepository;

    @Override
    public Optional<License> findByLicenseNumber(String licenseNumber) {
        // The mapper runs only when the repository found a row.
        return licenseJPARepository.findByLicenseNumber(licenseNumber).map(licenseJPAMapper::mapToDomain);
    }
}
