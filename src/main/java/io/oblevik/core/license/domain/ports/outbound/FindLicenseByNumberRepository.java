/*
 * Outbound port that looks up a plain license by its license number string.
 */
package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.License;

import java.util.Optional;

public interface FindLicenseByNumberRepository {
    Optional<License> findByLicenseNumber(String licenseNumber);
}
