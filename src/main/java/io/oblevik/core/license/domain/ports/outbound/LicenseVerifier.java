/*
 * Outbound port that reports whether a signed license passes verification.
 */
package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.SignedLicense;

import javax.validation.constraints.NotNull;

public interface LicenseVerifier {
    boolean verify(@NotNull SignedLicense license);
}
