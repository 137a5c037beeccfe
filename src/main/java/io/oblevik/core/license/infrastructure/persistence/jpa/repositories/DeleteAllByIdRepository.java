/*
 * Implements the outbound port for deleting licenses by id, passing the whole id list unchanged to
 * the JPA repository's derived deleteByIdIn method in a single call.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.domain.ports.outbound.DeleteLicensesByIdRepository;

import javax.validation.constraints.NotNull;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class DeleteAllByIdRepository implements DeleteLicensesByIdRepository {
    private final LicenseJPARepository licenseJPARepository;

    @Override
    public void deleteAllById(@NotNull List<Integer> ids) {
        licenseJPARepository.deleteByIdIn(ids);
    }
}
