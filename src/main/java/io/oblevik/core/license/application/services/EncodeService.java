/*
 * Turns a stored license, found by its id, into its encoded form through the encode use case.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.EncodeLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.EncodeLicenseResponseDto;
import io.oblevik.core.license.domain.model.LicenseNotFoundException;
import io.oblevik.core.license.domain.ports.inbound.EncodeLicenseUseCase;

import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

interface EncodeService {

  @NotNull
  EncodeLicenseResponseDto encode(@NotNull EncodeLicenseRequestDto request);

  @RequiredArgsConstructor
  class Default implements EncodeService {

    private final EncodeLicenseUseCase useCase;

    @NotNull
    @Override
    public EncodeLicenseResponseDto encode(@NotNull EncodeLicenseRequestDto request)
        throws LicenseNotFoundException {
      // The use case's result becomes the response's only field. The LicenseNotFoundException
      // declared above passes through from the use case untouched.
      return EncodeLicenseResponseDto.builder()
          .encodedLicense(useCase.encode(new EncodeLicenseUseCase.Command(request.getLicenseId())))
          .build();
    }
  }
}
