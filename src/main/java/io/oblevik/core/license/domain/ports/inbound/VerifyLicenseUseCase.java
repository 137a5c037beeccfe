package io.oblevik.core.license.domain.ports.inbound;

import io.oblevik.core.license.domain.model.LicenseNotActiveException;
import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.LicenseDecoder;
import io.oblevik.core.license.domain.ports.outbound.LicenseVerifier;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import pl.dormezo.hyperon.common.domain.SelfValidating;

/**
 * Use case for verifying the validity of licenses.
 */
@Slf4j
@RequiredArgsConstructor
public class VerifyLicenseUseCase {

  private final LicenseDecoder licenseDecoder;
  private final LicenseVerifier licenseVerifier;


  /**
   * Verifies the provided command containing an encoded license.
   *
   * @param command The command containing the encoded license.
   * @return The verified signed license.
   * @throws LicenseNotValidException If the license is not valid.
   */
  public SignedLicense verify(@NotNull VerifyLicenseUseCase.Command command) throws LicenseNotValidException {
    String encodedLicense = command.encodedLicense;
    SignedLicense license = licenseDecoder.decode(encodedLicense);

    doVerify(license);

    return license;
  }

  /**
   * Verifies the provided signed license.
   *
   * @param license The signed license to verify.
   * @throws LicenseNotValidException If the license is not valid.
   */
  void verify(SignedLicense license) throws LicenseNotValidException {
    // Entry point for an already decoded license, reachable only from this package.
    doVerify(license);
  }

  private void doVerify(SignedLicense license) throws LicenseNotValidException {
    // The verifier check comes first, so a license that fails it is reported as not valid rather
    // than expired.
    boolean isCorrect = licenseVerifier.verify(license);

    if (!isCorrect) {
      throw new LicenseNotValidException("License is not valid " + license.getString());
    }

    // Only expiry is checked here. A start date in the future still passes; callers needing that
    // must check isActive themselves.
    if (license.isExpired()) {
      throw new LicenseNotActiveException("License has expired " + license.getString());
    }
  }

  /**
   * Command class for verifying a license.
   */
  @Value
  @EqualsAndHashCode(callSuper = false)
  public static class Command extends SelfValidating<VerifyLicenseUseCase.Command> {

    @NotNull
    String encodedLicense;

    public Command(String encodedLicense) {
      this.encodedLicense = encodedLicense;
      // Validation on construction rejects a null encoded license.
      this.validate();
    }
  }
}
