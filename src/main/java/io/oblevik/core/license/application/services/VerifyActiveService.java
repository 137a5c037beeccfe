/*
 * Checks the currently active license and needs no input. Default asks the verify-active use case
 * for the license and maps the result, which may be null, into the response.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.VerifyActiveLicenseResponseDto;
import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.ports.inbound.VerifyActiveLicenseUseCase;

import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

public interface VerifyActiveService {

  @NotNull
  VerifyActiveLicenseResponseDto verifyActive() throws LicenseNotValidException;

  @RequiredArgsConstructor
  class Default implements VerifyActiveService {

    private final VerifyActiveMapper verifyActiveMapper;
    private final VerifyActiveLicenseUseCase useCase;

    @NotNull
    @Override
    public VerifyActiveLicenseResponseDto verifyActive()
        throws LicenseNotValidException {
      // No null check is needed here, because VerifyActiveMapper handles a null result.
      return verifyActiveMapper.mapToResponse(useCase.verify());
    }
  }
}
