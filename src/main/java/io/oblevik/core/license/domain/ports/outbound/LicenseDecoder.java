/*
 * Outbound port that turns an encoded license string back into a signed license.
 */
package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.SignedLicense;

import javax.validation.constraints.NotNull;

public interface LicenseDecoder {
    @NotNull
    SignedLicense decode(@NotNull String encodedLicense);
}
