/*
 * Periodically checks for an active license and logs the result as a framed block of info lines.
 * Each scheduled run calls the service's verifyActive and then picks one of three reports. If a
 * license is verified, it logs that license's details. If none is found, or the failure is caused
 * by an inactive license, it logs a no-valid-license notice. Otherwise it logs a
 * cannot-be-verified notice with the rejected license's details. Nothing is kept between runs; the
 * only output is logging.
 */
package io.oblevik.core.license.application;

import io.oblevik.core.license.application.services.LicenseService;
import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.domain.model.License;
import io.oblevik.core.license.domain.model.LicenseNotActiveException;
import io.oblevik.core.license.domain.ports.inbound.VerifyActiveLicenseUseCase;
import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

import java.text.SimpleDateFormat;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

@RequiredArgsConstructor
public class ActiveLicenseWatcher {

  private static final Logger log = LoggerFactory.getLogger(
      ActiveLicenseWatcher.class);
  private final LicenseService licenseService;

  /**
   * The start delay and the interval come from configuration. With a fixed delay, the next run
   * starts only after the previous one has returned.
   */
  @Scheduled(initialDelayString = "${oblevik.studio.license.watcher.initial-delay}",
      fixedDelayString = "${oblevik.studio.license.watcher.fixed-delay}")
  public void watch() {
    try {
      log.debug("checking active licenses");
      validate();
      log.debug("checking active licenses finished");
    } catch (RuntimeException e) {
      log.error("", e);
    }
  }

  private void validate() {
    try {
      var license = licenseService.verifyActive().getLicenseDto();
      onValid(license);
    } catch (VerifyActiveLicenseUseCase.ActiveLicenseVerificationFailedException exception) {
      onNotValidException(exception);
    }
  }

  private void onNotValidException(VerifyActiveLicenseUseCase.ActiveLicenseVerificationFailedException exception) {
    // A LicenseNotActiveException cause is treated like having no license at all. Any other cause
    // prints the license carried by the exception as unverified.
    if (exception.getCause() instanceof LicenseNotActiveException) {
      PrintUtils.printNoValidInformation();
    } else {
      PrintUtils.printNotVerifiedInformation(exception.getLicense());
    }
  }

  private void onValid(LicenseDto license) {
    // A null DTO means the use case found no license, because VerifyActiveMapper turns a null
    // SignedLicense into a null LicenseDto.
    if (license == null) {
      PrintUtils.printNoValidInformation();
    } else {
      PrintUtils.printInformation(license);
    }
  }

  private static final class PrintUtils {

    private static final Logger log = LoggerFactory.getLogger(
        PrintUtils.class);

    private static final String LICENSE_DECORATOR = "===================== LICENSE =====================";

    static void printNoValidInformation() {
      printHeader();
      log.info("no valid license found!");
      log.info("visit oblevik.io to obtain license");
      printFooter();
    }

    static void printInformation(LicenseDto license) {
      printHeader();
      log.info("License verified");
      log.info("active license info:");
      printInfo(license);
      printFooter();
    }

    /**
     * validFrom is formatted without a null check, so it must be set. validTo, CPU cores and
     * special conditions are optional and are left out when null.
     */
    private static void printInfo(LicenseDto license) {
      SimpleDateFormat dateFormat = SimpleDateFormatPool.get("yyyy-MM-dd");
      log.info("valid from:{}", dateFormat.format(license.getValidFrom()));
      if (license.getValidTo() != null) {
        log.info("valid to:{}", dateFormat.format(license.getValidTo()));
      }
      log.info("license number:{}", license.getLicenseNumber());
      log.info("licensee:{}", license.getLicensee());
      if (license.getPermittedCpuCores() != null) {
        log.info("permitted cpu cores:{}", license.getPermittedCpuCores());
      }
      if (license.getSpecialConditions() != null) {
        log.info("special conditions:{}", license.getSpecialConditions());
      }
    }

    static void printNotVerifiedInformation(License license) {
      printHeader();
      log.info("License cannot be verified");
      log.info("If you think you shouldn't see this information, please contact Oblevik team.");
      log.info("active license info:");
      printInfo(license);
      printFooter();
    }

    /**
     * Prints the same report as the DTO overload, but reads it from the domain license's details,
     * because the failure path carries a License rather than a DTO.
     */
    private static void printInfo(License license) {
      SimpleDateFormat dateFormat = SimpleDateFormatPool.get("yyyy-MM-dd");
      log.info("valid from:{}",
          dateFormat.format(license.getDetails().getValidFrom()));
      if (license.getDetails().getValidTo() != null) {
        log.info("valid to:{}",
            dateFormat.format(license.getDetails().getValidTo()));
      }
      log.info("license number:{}", license.getDetails().getLicenseNumber());
      log.info("licensee:{}", license.getDetails().getLicensee());
      if (license.getDetails().getPermittedCpuCores() != null) {
        log.info("permitted cpu cores:{}",
            license.getDetails().getPermittedCpuCores());
      }
      if (license.getDetails().getSpecialConditions() != null) {
        log.info("special conditions:{}",
            license.getDetails().getSpecialConditions());
      }
    }

    /**
     * Header and footer each pair the decorator line with a blank line, so the report stands apart
     * in the log.
     */
    private static void printHeader() {
      log.info(LICENSE_DECORATOR);
      log.info("");
    }

    private static void printFooter() {
      log.info("");
      log.info(LICENSE_DECORATOR);
    }
  }
}
