/*
 * Lists every stored license as a DTO by streaming the repository's results sequentially through
 * the shared mapper into a list; the nested Query class holds both collaborators.
 */
package io.oblevik.core.license.query;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.infrastructure.persistence.jpa.repositories.LicenseJPARepository;

import javax.validation.constraints.NotNull;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

interface FindAllQuery {

    @NotNull List<LicenseDto> findAll();

    class Query implements FindAllQuery {
        private final LicenseQueryMapper licenseQueryMapper;
        private final LicenseJPARepository licenseRepository;

        @Override
        @NotNull
        public List<LicenseDto> findAll() {
            // Order follows the repository's iteration order, and an empty repository yields an
            // empty list rather than null.
            return StreamSupport.stream(licenseRepository.findAll().spliterator(), false)
                    .map(licenseQueryMapper::mapToDto)
                    .collect(Collectors.toList());
        }

        public Query(LicenseQueryMapper licenseQueryMapper, LicenseJPARepository licenseRepository) {
            this.licenseQueryMapper = licenseQueryMapper;
            this.licenseRepository = licenseRepository;
        }
    }
}
