/*
 * Copies a signed license into the flat LicenseDto used by the activation and verification
 * responses. The id comes from the license itself and every other field from its details.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.domain.model.LicenseDetails;
import io.oblevik.core.license.domain.model.SignedLicense;

class LicenseMapper {

  LicenseDto mapToDto(SignedLicense signedLicense) {
    // Values are copied as they are, so optional ones such as validTo can be null. The signed
    // license itself must not be null.
    LicenseDetails details = signedLicense.getDetails();
    return LicenseDto.builder()
        .id(signedLicense.getId())
        .validFrom(details.getValidFrom())
        .validTo(details.getValidTo())
        .licenseNumber(details.getLicenseNumber())
        .licensee(details.getLicensee())
        .permittedCpuCores(details.getPermittedCpuCores())
        .specialConditions(details.getSpecialConditions())
        .build();
  }
}
