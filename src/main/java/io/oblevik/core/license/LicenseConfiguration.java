/*
 * Groups the license module's application, infrastructure and query configurations, so importing
 * this one class brings in all three.
 */
package io.oblevik.core.license;

import io.oblevik.core.license.application.LicenseApplicationConfiguration;
import io.oblevik.core.license.infrastructure.LicenseInfrastructureConfiguration;
import io.oblevik.core.license.query.LicenseQueryConfiguration;

import org.springframework.context.annotation.Import;

@Import({LicenseApplicationConfiguration.class, LicenseInfrastructureConfiguration.class, LicenseQueryConfiguration.class})
public class LicenseConfiguration {
}
