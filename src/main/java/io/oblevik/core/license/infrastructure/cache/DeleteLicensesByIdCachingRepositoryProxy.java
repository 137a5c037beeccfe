/*
 * Wraps a delete repository so that, after the delegate removes the ids, the shared cache drops
 * its entry if that entry's id is among them.
 */
package io.oblevik.core.license.infrastructure.cache;

import io.oblevik.core.license.domain.ports.outbound.DeleteLicensesByIdRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class DeleteLicensesByIdCachingRepositoryProxy implements DeleteLicensesByIdRepository {
    private final ActiveLicenseCache activeLicenseCache;
    private final DeleteLicensesByIdRepository deleteLicensesByIdRepository;

    @Override
    public void deleteAllById(List<Integer> ids) {
        deleteLicensesByIdRepository.deleteAllById(ids);
        // The cache is cleared only after the delete returns, so a failing delete leaves it
        // untouched.
        activeLicenseCache.invalidate(ids);
    }
}
