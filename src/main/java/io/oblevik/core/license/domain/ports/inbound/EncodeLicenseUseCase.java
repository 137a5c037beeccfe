package io.oblevik.core.license.domain.ports.inbound;

import io.oblevik.core.license.domain.model.LicenseNotFoundException;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.LicenseEncoder;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.Value;

/**
 * Use case for encoding a license. This class handles the process of finding
 * a license by its ID and encoding it into a string format.
 */
@RequiredArgsConstructor
public class EncodeLicenseUseCase {

  private final LicenseEncoder licenseEncoder;
  private final FindLicenseByIdRepository findLicenseByIdRepository;

  /**
   * Encodes a license based on the provided command.
   *
   * @param command The command containing the license ID to encode.
   * @return The encoded license string.
   * @throws LicenseNotFoundException If the license with the given ID is not found.
   */
  @NotNull
  public String encode(@NotNull EncodeLicenseUseCase.Command command) throws LicenseNotFoundException {
    var licenseId = command.licenseId;
    // An unknown id becomes LicenseNotFoundException with the id in the message. The encoder runs
    // only for a found license.
    return findLicenseByIdRepository.findById(command.licenseId)
        .map(licenseEncoder::encode)
        .orElseThrow(() -> new LicenseNotFoundException(String.format("License with id %s not found", licenseId)));
  }

  /**
   * Represents a command for encoding a license.
   */
  @Value
  @EqualsAndHashCode(callSuper = false)
  public static class Command {
    /**
     * This command is not SelfValidating. A primitive id cannot be null, and any int, including
     * zero or negative, is accepted.
     */
    int licenseId;

    public Command(int licenseId) {
      this.licenseId = licenseId;
    }
  }
}
