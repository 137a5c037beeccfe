/*
 * Removes licenses by id. Default hands all of the request's ids to the deactivate use case in one
 * command.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.DeactivateLicensesRequestDto;
import io.oblevik.core.license.application.services.dto.DeactivateLicensesResponseDto;
import io.oblevik.core.license.domain.ports.inbound.DeactivateLicensesUseCase;

import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

interface DeactivateService {

  @NotNull
  DeactivateLicensesResponseDto deactivate(@NotNull DeactivateLicensesRequestDto request);

  @RequiredArgsConstructor
  class Default implements DeactivateService {

    private final DeactivateLicensesUseCase useCase;

    @NotNull
    @Override
    public DeactivateLicensesResponseDto deactivate(
        @NotNull DeactivateLicensesRequestDto requestDto) {
      useCase.deactivate(new DeactivateLicensesUseCase.Command(requestDto.getIds()));
      // The response carries no data; returning it at all signals that the use case finished
      // without throwing.
      return new DeactivateLicensesResponseDto();
    }
  }
}
