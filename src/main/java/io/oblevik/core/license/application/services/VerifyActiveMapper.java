/*
 * Builds the verify-active response and tolerates the case where no license was found.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.VerifyActiveLicenseResponseDto;
import io.oblevik.core.license.domain.model.SignedLicense;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class VerifyActiveMapper {

  private final LicenseMapper licenseMapper;

  VerifyActiveLicenseResponseDto mapToResponse(SignedLicense signedLicense) {
    // A null SignedLicense yields a response whose licenseDto is null instead of reaching
    // LicenseMapper. The watcher reads that null as no valid license.
    return VerifyActiveLicenseResponseDto.builder()
        .licenseDto(Optional.ofNullable(signedLicense).map(licenseMapper::mapToDto).orElse(null))
        .build();
  }
}
