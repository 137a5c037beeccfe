/*
 * Answers findActive from the shared cache when it holds a license, and asks the wrapped
 * repository only on a miss.
 */
package io.oblevik.core.license.infrastructure.cache;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.FindActiveLicenseRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class FindActiveLicenseCachingRepositoryProxy implements FindActiveLicenseRepository {
    private final ActiveLicenseCache activeLicenseCache;
    private final FindActiveLicenseRepository findActiveLicenseRepository;

    @Override
    public Optional<SignedLicense> findActive() {
        // The delegate's result is not written back to the cache here, so each miss reaches the
        // repository.
        return activeLicenseCache
                .get()
                .map(Optional::of)
                .orElseGet(findActiveLicenseRepository::findActive);
    }
}
