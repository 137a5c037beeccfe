/*
 * Public facade over the five license operations. It implements each operation interface and
 * forwards every call to the matching delegate it was built with. The only thing it adds is a
 * transaction around the delegated call. The watcher, which lives in another package, goes through
 * it, since four of the five operation interfaces are package-private.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.ActivateLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.ActivateLicenseResponseDto;
import io.oblevik.core.license.application.services.dto.DeactivateLicensesRequestDto;
import io.oblevik.core.license.application.services.dto.DeactivateLicensesResponseDto;
import io.oblevik.core.license.application.services.dto.EncodeLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.EncodeLicenseResponseDto;
import io.oblevik.core.license.application.services.dto.VerifyActiveLicenseResponseDto;
import io.oblevik.core.license.application.services.dto.VerifyLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.VerifyLicenseResponseDto;
import io.oblevik.core.license.domain.model.LicenseNotFoundException;
import io.oblevik.core.license.domain.model.LicenseNotValidException;

import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class LicenseService implements
    ActivateService,
    DeactivateService,
    EncodeService,
    VerifyService,
    VerifyActiveService {

  /**
   * One delegate per implemented interface, supplied by LicenseServiceConfiguration; the facade
   * keeps no other state.
   */
  private final ActivateService activateService;
  private final DeactivateService deactivateService;
  private final EncodeService encodeService;
  private final VerifyService verifyService;
  private final VerifyActiveService verifyActiveService;

  @Transactional
  @NotNull
  @Override
  public ActivateLicenseResponseDto activate(
      @NotNull ActivateLicenseRequestDto requestDto) {
    return activateService.activate(requestDto);
  }

  @Transactional
  @NotNull
  @Override
  public DeactivateLicensesResponseDto deactivate(
      @NotNull DeactivateLicensesRequestDto requestDto) {
    return deactivateService.deactivate(requestDto);
  }

  @Transactional
  @NotNull
  @Override
  public EncodeLicenseResponseDto encode(@NotNull EncodeLicenseRequestDto requestDto)
      throws LicenseNotFoundException {
    return encodeService.encode(requestDto);
  }

  @Transactional
  @NotNull
  @Override
  public VerifyLicenseResponseDto verify(
      @NotNull VerifyLicenseRequestDto requestDto)
      throws LicenseNotValidException {
    return verifyService.verify(requestDto);
  }

  /**
   * Takes no request argument, because the use case locates the active license on its own.
   */
  @Transactional
  @NotNull
  @Override
  public VerifyActiveLicenseResponseDto verifyActive()
      throws LicenseNotValidException {
    return verifyActiveService.verifyActive();
  }
}
