/*
 * Looks up one license by id and converts it to a DTO, with the nested Query class combining the
 * JPA repository and the mapper given to its constructor.
 */
package io.oblevik.core.license.query;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.infrastructure.persistence.jpa.repositories.LicenseJPARepository;

import javax.validation.constraints.NotNull;

import java.util.Optional;

interface FindByIdQuery {
    Optional<LicenseDto> findById(@NotNull Integer id);

    class Query implements FindByIdQuery{

        private final LicenseQueryMapper licenseQueryMapper;
        private final LicenseJPARepository licenseRepository;

        @Override
        public Optional<LicenseDto> findById(@NotNull Integer id) {
            // An absent id gives an empty Optional, so the mapper runs only when an entity was
            // found.
            return licenseRepository.findById(id).map(licenseQueryMapper::mapToDto);
        }

        public Query(LicenseQueryMapper licenseQueryMapper, LicenseJPARepository licenseRepository) {
            this.licenseQueryMapper = licenseQueryMapper;
            this.licenseRepository = licenseRepository;
        }
    }
}
