/*
 * Registers the scheduled license watcher as a bean and passes it the LicenseService built by the
 * imported service configuration.
 */
package io.oblevik.core.license.application;

import io.oblevik.core.license.application.services.LicenseService;
import io.oblevik.core.license.application.services.LicenseServiceConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@Import(LicenseServiceConfiguration.class)
public class LicenseApplicationConfiguration {

  @Bean
  ActiveLicenseWatcher activeLicenseWatcher(LicenseService licenseService) {
    return new ActiveLicenseWatcher(licenseService);
  }
}
