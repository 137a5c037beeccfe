package io.oblevik.core.license.domain.ports.inbound;

import io.oblevik.core.license.domain.events.LicenseActivatedEvent;
import io.oblevik.core.license.domain.model.License;
import io.oblevik.core.license.domain.model.LicenseAlreadyActivatedException;
import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByNumberRepository;
import io.oblevik.core.license.domain.ports.outbound.LicenseDecoder;
import io.oblevik.core.license.domain.ports.outbound.LicenseEventPublisher;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;

import javax.validation.constraints.NotNull;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import pl.dormezo.hyperon.common.domain.SelfValidating;

/**
 * Use case for activating a license. This class handles the process of decoding,
 * verifying, and saving a license, as well as publishing relevant events.
 */
@Slf4j
@RequiredArgsConstructor
public class ActivateLicenseUseCase {

    private final LicenseDecoder licenseDecoder;
    private final LicenseEventPublisher licenseEventPublisher;
    private final VerifyLicenseUseCase verifyLicenseUseCase;
    private final SaveLicenseRepository saveLicenseRepository;
    private final FindLicenseByNumberRepository findLicenseByNumberRepository;

    /**
     * Activates a license based on the provided command.
     *
     * @param command The command containing the encoded license.
     * @return The activated signed license.
     * @throws LicenseNotValidException If the license is not valid.
     */
    @NotNull
    public SignedLicense activate(@NotNull ActivateLicenseUseCase.Command command) throws LicenseNotValidException {
        String encodedLicense = command.encodedLicense;

        SignedLicense license = licenseDecoder.decode(encodedLicense);

        // The duplicate check by number runs before verification, so a resubmitted license fails
        // as already activated even if it would now be invalid.
        Optional<License> licenseByNumber = findLicenseByNumberRepository.findByLicenseNumber(license.getDetails().getLicenseNumber());
        if (licenseByNumber.isPresent()) {
            throw new LicenseAlreadyActivatedException("License activated before");
        }

        verifyLicenseUseCase.verify(license);

        // The saved instance replaces the decoded one, so the returned license and the event carry
        // what the repository returned.
        license = saveLicenseRepository.save(license);

        log.info("License imported successfully");
        // Published only after a successful save; any exception above stops it.
        licenseEventPublisher.publish(new LicenseActivatedEvent(license));
        return license;
    }

    /**
     * Represents a command for activating a license.
     */
    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class Command extends SelfValidating<Command> {
        @NotNull
        String encodedLicense;

        public Command(String encodedLicense) {
            this.encodedLicense = encodedLicense;
            // Validates on construction, so a null encoded license is rejected before the use case
            // runs.
            this.validate();
        }
    }
}
