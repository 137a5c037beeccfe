/*
 * Verifies a license supplied as encoded text. Default passes the request's encoded license to the
 * verify use case and maps the signed license it returns into the response.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.VerifyLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.VerifyLicenseResponseDto;
import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.inbound.VerifyLicenseUseCase;

import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

interface VerifyService {

  @NotNull
  VerifyLicenseResponseDto verify(@NotNull VerifyLicenseRequestDto request)
      throws LicenseNotValidException;

  @RequiredArgsConstructor
  class Default implements VerifyService {

    private final VerifyMapper verifyMapper;
    private final VerifyLicenseUseCase useCase;

    @NotNull
    @Override
    public VerifyLicenseResponseDto verify(@NotNull VerifyLicenseRequestDto requestDto)
        throws LicenseNotValidException {
      // A LicenseNotValidException from the use case is not caught and reaches the caller. On
      // success, the returned license goes to VerifyMapper, which needs it to be non-null.
      SignedLicense license = useCase.verify(
          new VerifyLicenseUseCase.Command(requestDto.getEncodedLicense()));
      return verifyMapper.mapToResponse(license);
    }
  }
}
