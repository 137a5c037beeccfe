/*
 * Wraps a save repository so that each license it stores also becomes the cached active license.
 */
package io.oblevik.core.license.infrastructure.cache;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class SaveLicenseCachingRepositoryProxy implements SaveLicenseRepository {
    private final ActiveLicenseCache activeLicenseCache;
    private final SaveLicenseRepository saveLicenseRepository;

    @Override
    public SignedLicense save(SignedLicense license) {
        SignedLicense savedLicense = saveLicenseRepository.save(license);

        // The cache takes the delegate's returned value rather than the argument, so it holds the
        // stored form. If save throws, the cache is not changed.
        activeLicenseCache.set(savedLicense);
        return savedLicense;
    }
}
