/*
 * Outbound port that stores a signed license and returns the stored version.
 */
package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.SignedLicense;

import javax.validation.constraints.NotNull;

public interface SaveLicenseRepository {
    @NotNull
    SignedLicense save(@NotNull SignedLicense license);
}
