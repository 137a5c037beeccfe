/*
 * Outbound port that looks up a signed license by its integer id, returning empty when nothing
 * matches.
 */
package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.SignedLicense;

import javax.validation.constraints.NotNull;

import java.util.Optional;

public interface FindLicenseByIdRepository {
    Optional<SignedLicense> findById(@NotNull Integer licenseId);
}
