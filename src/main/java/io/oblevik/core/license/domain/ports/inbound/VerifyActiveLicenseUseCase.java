package io.oblevik.core.license.domain.ports.inbound;

import io.oblevik.core.license.domain.events.ActiveLicenseVerificationFailedEvent;
import io.oblevik.core.license.domain.model.License;
import io.oblevik.core.license.domain.model.LicenseNotActiveException;
import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.FindActiveLicenseRepository;
import io.oblevik.core.license.domain.ports.outbound.LicenseEventPublisher;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import pl.dormezo.hyperon.common.domain.HyperonUseCaseException;

/**
 * Use case for verifying an active license.
 */
@RequiredArgsConstructor
public class VerifyActiveLicenseUseCase {

  private final VerifyLicenseUseCase verifyLicenseUseCase;
  private final LicenseEventPublisher licenseEventPublisher;
  private final FindActiveLicenseRepository findActiveLicenseRepository;

  /**
   * Verifies the active license.
   *
   * @return The verified signed license, or null if no active license is found.
   * @throws LicenseNotValidException If the active license is not valid.
   */
  @Nullable
  public SignedLicense verify() throws LicenseNotValidException {
    // Having no active license is not an error; callers get null instead.
    SignedLicense license = findActiveLicenseRepository.findActive().orElse(null);
    // no active license to verify
    if (license == null) {
      return null;
    }
    try {
      // Verifier and expiry are checked first. isActive then also rejects a license whose start
      // date is still in the future.
      verifyLicenseUseCase.verify(license);
      if (license.isActive()) {
        return license;
      } else {
        // Thrown inside the try so it is caught below and reported like any other verification
        // failure.
        throw new LicenseNotActiveException("License is not yet active " + license.getString());
      }
    } catch (LicenseNotValidException exception) {
      // The failure event is published before rethrowing, and the original exception is kept as
      // the cause.
      licenseEventPublisher.publish(new ActiveLicenseVerificationFailedEvent(license.getId()));
      throw new ActiveLicenseVerificationFailedException(license, exception);
    }
  }

  /**
   * Exception thrown to indicate that active license verification has failed.
   */
  public static class ActiveLicenseVerificationFailedException extends HyperonUseCaseException {
    @Getter
    private final License license;

    /**
     * Creates verification exception.
     *
     * @param license   license that could not be verified
     * @param exception parent exception
     */
    public ActiveLicenseVerificationFailedException(License license, LicenseNotValidException exception) {
      super("Active license verification failed", exception);
      this.license = license;
    }
  }
}
