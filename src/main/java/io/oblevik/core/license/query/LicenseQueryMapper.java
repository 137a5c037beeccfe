/*
 * Copies a license entity's fields one to one into a LicenseDto, without converting or checking
 * any value.
 */
package io.oblevik.core.license.query;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.infrastructure.persistence.jpa.entities.LicenseJPAEntity;

import javax.validation.constraints.NotNull;

class LicenseQueryMapper {

    @NotNull
    public LicenseDto mapToDto(@NotNull LicenseJPAEntity license) {
        // Seven fields are copied by getter; a field added to both the entity and the DTO must
        // also be added here or it is not carried into query results.
        return LicenseDto.builder()
                .id(license.getId())
                .validFrom(license.getValidFrom())
                .validTo(license.getValidTo())
                .licenseNumber(license.getLicenseNumber())
                .licensee(license.getLicensee())
                .permittedCpuCores(license.getPermittedCpuCores())
                .specialConditions(license.getSpecialConditions())
                .build();
    }
}
