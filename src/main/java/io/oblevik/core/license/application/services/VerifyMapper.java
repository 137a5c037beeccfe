/*
 * Wraps a verified signed license, converted by the shared LicenseMapper, as the verification
 * response. Unlike VerifyActiveMapper it has no null branch, so the license must be present.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.VerifyLicenseResponseDto;
import io.oblevik.core.license.domain.model.SignedLicense;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class VerifyMapper {

  private final LicenseMapper licenseMapper;

  VerifyLicenseResponseDto mapToResponse(SignedLicense signedLicense) {
    return VerifyLicenseResponseDto.builder()
        .licenseDto(licenseMapper.mapToDto(signedLicense))
        .build();
  }
}
