/*
 * Persists a domain SignedLicense by mapping it to an entity, saving that entity and mapping the
 * stored result back.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;
import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAMapper;
import io.oblevik.core.license.infrastructure.persistence.jpa.entities.LicenseJPAEntity;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class SaveRepository implements SaveLicenseRepository {
    private final LicenseJPAMapper licenseJPAMapper;
    private final LicenseJPARepository licenseJPARepository;

    @Override
    public SignedLicense save(@NonNull SignedLicense license) {
        LicenseJPAEntity licenseJPAEntity = licenseJPAMapper.mapFromDomain(license);
        // The domain object is rebuilt from what save returns, so it carries the id assigned by
        // the sequence.
        return licenseJPAMapper.mapToDomain(licenseJPARepository.save(licenseJPAEntity));
    }
}
