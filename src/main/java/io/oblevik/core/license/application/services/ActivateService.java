/*
 * Entry point for activation. The interface fixes a non-null contract, and Default passes the
 * request's license text to the activate use case.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.ActivateLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.ActivateLicenseResponseDto;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.inbound.ActivateLicenseUseCase;

import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

interface ActivateService {

  @NotNull
  ActivateLicenseResponseDto activate(@NotNull ActivateLicenseRequestDto request);

  @RequiredArgsConstructor
  class Default implements ActivateService {

    private final ActivateMapper activateMapper;
    private final ActivateLicenseUseCase useCase;

    @NotNull
    @Override
    public ActivateLicenseResponseDto activate(
        @NotNull ActivateLicenseRequestDto requestDto) {
      // The use case returns the resulting signed license, which is mapped straight into the
      // response.
      SignedLicense license = useCase.activate(
          new ActivateLicenseUseCase.Command(requestDto.getLicense()));
      return activateMapper.mapToResponse(license);
    }
  }
}
