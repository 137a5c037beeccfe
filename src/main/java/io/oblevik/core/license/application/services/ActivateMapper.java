/*
 * Builds the activation response: the signed license is converted to a LicenseDto through the
 * shared LicenseMapper and becomes the response's only field.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.ActivateLicenseResponseDto;
import io.oblevik.core.license.domain.model.SignedLicense;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class ActivateMapper {

  private final LicenseMapper licenseMapper;

  ActivateLicenseResponseDto mapToResponse(SignedLicense signedLicense) {
    return ActivateLicenseResponseDto.builder()
        .licenseDto(licenseMapper.mapToDto(signedLicense))
        .build();
  }
}
