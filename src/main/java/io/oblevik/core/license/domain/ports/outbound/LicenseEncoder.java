/*
 * Outbound port that turns a signed license into its encoded string form, the reverse of decoding.
 */
package io.oblevik.core.license.domain.ports.outbound;

import io.oblevik.core.license.domain.model.SignedLicense;

import javax.validation.constraints.NotNull;

public interface LicenseEncoder {
    @NotNull
    String encode(@NotNull SignedLicense license);
}
